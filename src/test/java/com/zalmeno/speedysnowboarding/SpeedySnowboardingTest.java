/*
 * Drives the launcher activity under Robolectric while its own loop thread moves each run: helpers
 * tap buttons at their centres, send accelerometer readings and draw the canvas into a bitmap to
 * read back the texts drawn. SpeedySnowboarding keeps theGame, the buttons and the state in static
 * fields, so tests reach them directly, changing or drawing them under the canvas holder's lock,
 * the same lock that update and drawing take. Every test calls launch first, and close then tears
 * the activity down and waits for its sending thread. The two server tests start a ScoreServer and
 * point the server setting at its port.
 */
package com.zalmeno.speedysnowboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import scoreserver.ScoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

/**
 * The launcher as Robolectric runs it: its own loop thread moves the run, the test touches and
 * tilts like a player and draws the canvas like the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedySnowboardingTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Added to the sensor manager in device, so onResume's getDefaultSensor finds an accelerometer
     * and registers the activity as its listener.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<SpeedySnowboarding> controller;
    private SpeedySnowboarding activity;
    private SSCanvas canvas;

    @Before
    public void device() {
        shadowOf(sensors).addSensor(accelerometer);
        // Tests that need the server replace this setting with a started ScoreServer's port before
        // launch; offlineRunStaysQueuedAndIsSentOnTheNextTry expects sends to this address to fail
        // and the run to stay queued.
        SSSettings.setServer(context, "https://localhost:1");
    }

    @After
    public void close() throws InterruptedException {
        // Destroying calls onDestroy, which shuts down the online executor; awaitTermination then
        // waits up to 10 s for queued saves and sends to end, so they do not spill into the next
        // test.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        activity.online.awaitTermination(10, TimeUnit.SECONDS);
    }

    private void launch() {
        // setup runs create, start and resume, so the loop thread is already running and the
        // canvas setup already posted when this returns.
        controller = Robolectric.buildActivity(SpeedySnowboarding.class).setup();
        activity = controller.get();
        canvas = activity.findViewById(R.id.canvas);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both 0: onTouch reads only the action and the coordinates.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The down marks the button as touched and the up, still at its centre, makes pressed act on
     * it.
     */
    private void tap(TouchButton button) {
        RectF rect = button.getRect();
        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    }

    /**
     * In ACCELEROMETER_X mode onSensorChanged negates x, so tilt(-12) sets the activity's tilt to
     * 12.
     */
    private void tilt(float x) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0, 9.8f}).build());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 2000 × 10 ms, about 20 s, then asserts, so a condition that never holds
        // fails the test.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Draws the canvas as the screen would and returns the texts drawn. */
    private List<String> screen() {
        Canvas screen = new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888));
        // Held so the loop thread is not halfway through update or its own drawing while this draw
        // reads the game.
        synchronized (canvas.getHolder()) {
            canvas.draw(screen);
        }
        ShadowCanvas shadow = shadowOf(screen);
        List<String> texts = new ArrayList<>();
        // ShadowCanvas records each drawText call, so the list holds the texts in the order they
        // were drawn.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /** Puts an obstacle of the given kind right under the skier, once the score has reached score. */
    private void crash(int collisionFlag, int score) throws InterruptedException {
        // Holding the lock keeps update from running while the game's score and rows are changed.
        synchronized (canvas.getHolder()) {
            SSGame game = SpeedySnowboarding.theGame;
            while (game.getScore() < score) game.incrementScore();
            Obstacle obstacle = collisionFlag == Obstacle.COLLISION_BEAR
                    ? new Bear(context.getResources(), 10, 0, 0, Bear.RUN_RIGHT, 1)
                    : new Obstacle(ImageLoading.loadImage(context.getResources(), R.drawable.rock0), 0, 0, 10, collisionFlag);
            // A copy of the skier's collision rectangle, so the obstacle sits exactly on the skier
            // and does not move along with the player's own rectangle.
            obstacle.setCollisionRect(new RectF(game.getPlayer().getCollisionRect()));
            game.getRows().peek().getObstacles().add(obstacle);
        }
        // crash() sets STATE_DEAD first, then saves scores, coins and settings, all inside
        // update's lock.
        waitFor(() -> SpeedySnowboarding.getState() == SpeedySnowboarding.STATE_DEAD);
        // Taking the lock waits for that update to end, so the saves after the state change are
        // done when this returns.
        synchronized (canvas.getHolder()) {
            // the crash's saving is done once the frame lets go of the lock
        }
    }

    private void play() throws InterruptedException {
        // From the menu, or after a crash, pressed treats button_pause as starting a new run
        // through startRun.
        tap(SpeedySnowboarding.button_pause);
        assertEquals(SpeedySnowboarding.STATE_PLAYING, SpeedySnowboarding.getState());
    }

    @Test
    public void menuShowsNameTableAndButtonsAndOpensTheScreens() {
        launch();
        List<String> texts = screen();
        assertTrue(texts.containsAll(List.of("Speedy Snowboarding", "No Name", "1. -", "5. -",
                "Your top: 0, average 0", "Character", "Settings", "Quit", "Play", "Score: 0")));
        assertFalse(texts.contains("Bear mode"));

        tap(SpeedySnowboarding.button_character);
        // Each startActivity intent is taken off the shadow's list, so the next check sees only
        // the settings intent.
        assertEquals(SSCharacter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(SpeedySnowboarding.button_settings);
        assertEquals(SSSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuTableShowsCachedTopListAndOwnRow() {
        HighScoreStats.saveHighscoreCache(context, new Score[]{
                new Score(300, "Ann", 0, 1), new Score(120, "FA_SS_NONAME", 1, 1)}, 1);
        HighScoreStats.setHighScore(context, 120, 1);
        // An average of 150 over 3 runs shows as 50.
        HighScoreStats.setAverageInfo(context, 150, 3, 1);
        SSSettings.setName(context, "Bo");
        launch();
        assertTrue(screen().containsAll(List.of("Bo", "1. Ann 300", "2. No Name 120 (you)", "3. -",
                "Your top: 120, average 50")));
    }

    @Test
    public void quitClosesTheApp() {
        launch();
        // In the menu, the quit button calls finish().
        tap(SpeedySnowboarding.button_quit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runScrollsScoresSpeedsUpAndWrapsUnderTilt() throws InterruptedException {
        launch();
        play();
        SSGame game = SpeedySnowboarding.theGame;
        Player player = game.getPlayer();
        float startX = player.getX();
        synchronized (canvas.getHolder()) {
            // a clear slope, so the skier can cross it; new rows take many more than 3 rows to come up
            for (Row row : game.getRows()) row.getObstacles().clear();
        }
        // Tilt 12 in X mode steers right; the wait below passes only once the skier has wrapped
        // past the right edge and come back in from the left, well left of where it started.
        tilt(-12);
        // Steered right, off the edge and back in from the left.
        waitFor(() -> player.getX() < startX - canvas.getWidth() / 4f);
        tilt(0);
        // Each row that cycles in adds one to the score and rowHeight × 0.0005 to the skier's
        // speed.
        waitFor(() -> game.getScore() >= 3);
        assertTrue(player.getYSpeed() > game.getRowHeight() * 0.04f);
        List<String> texts = screen();
        assertTrue(texts.stream().anyMatch(text -> text.matches("Score: ([3-9]|\\d\\d+)")));
    }

    @Test
    public void tiltAxisComesFromSettings() throws InterruptedException {
        SSSettings.setAccelerometerMode(context, SSSettings.ACCELEROMETER_Y);
        launch();
        play();
        Player player = SpeedySnowboarding.theGame.getPlayer();
        float startX = player.getX();
        // In ACCELEROMETER_Y mode onSensorChanged reads values[1], which tilt always sends as 0,
        // so the skier keeps its x.
        tilt(-9);   // on the X axis, which is not the one chosen
        Thread.sleep(200);
        assertEquals(startX, player.getX(), 0.01f);
    }

    @Test
    public void coinIsCollectedAndAddedToTheBalance() throws InterruptedException {
        launch();
        play();
        Coin coin;
        synchronized (canvas.getHolder()) {
            RectF player = SpeedySnowboarding.theGame.getPlayer().getCollisionRect();
            // Placed at the skier's top-left corner, inside its collision rectangle.
            coin = new Coin(player.left, player.top, 10, context.getResources());
            SpeedySnowboarding.theGame.getRows().peek().getObjects().add(coin);
        }
        waitFor(() -> SpeedySnowboarding.theGame.getCoinAmount() == 1);
        assertFalse(coin.isVisible());
        assertTrue(SpeedySnowboarding.theGame.getScore() >= 10);
        // crash() adds the run's coin amount to the stored balance through SSSettings.addCoins.
        crash(Obstacle.COLLISION_TREE, 0);
        assertEquals(1, SSSettings.playerCoinAmount(context));
    }

    @Test
    public void crashSavesHighScoreAndAverageThenPlaysAgainOrQuits() throws InterruptedException {
        launch();
        play();
        crash(Obstacle.COLLISION_ROCK, 1);
        assertEquals(1, SpeedySnowboarding.theGame.getScore());
        assertEquals(1, HighScoreStats.getHighScore(context, 1));
        // First recorded run: the average over one run of 1 is 1.
        assertEquals(1, HighScoreStats.getAverageScore(context, 1), 0.001);
        assertFalse(SSSettings.isVirgin(context));
        assertTrue(screen().containsAll(List.of("New high score!", "You scored 1 point",
                "Play again", "Quit to menu")));

        play();
        crash(Obstacle.COLLISION_TREE, 0);
        assertEquals(0, SpeedySnowboarding.theGame.getScore());
        List<String> texts = screen();
        assertTrue(texts.contains("You scored 0 points"));
        assertFalse(texts.contains("New high score!"));
        assertEquals(1, HighScoreStats.getHighScore(context, 1));
        // Second run scores 0, so the average becomes (1 + 0) / 2 = 0.5 while the high score stays
        // 1.
        assertEquals(0.5, HighScoreStats.getAverageScore(context, 1), 0.001);
        // After a crash, the quit button returns the state to STATE_MENU.
        tap(SpeedySnowboarding.button_quit);
        assertEquals(SpeedySnowboarding.STATE_MENU, SpeedySnowboarding.getState());
    }

    @Test
    public void pauseStopsTheRunAndResumesOrQuitsToMenu() throws InterruptedException {
        launch();
        play();
        waitFor(() -> SpeedySnowboarding.theGame.getScore() >= 1);
        tap(SpeedySnowboarding.button_pause);
        assertEquals(SpeedySnowboarding.STATE_PAUSED, SpeedySnowboarding.getState());
        assertTrue(screen().containsAll(List.of("Resume", "Quit to menu")));
        int score = SpeedySnowboarding.theGame.getScore();
        // While paused, update returns before moving anything, so no row cycles and the score
        // stays.
        Thread.sleep(300);
        assertEquals(score, SpeedySnowboarding.theGame.getScore());

        tap(SpeedySnowboarding.button_pause);
        assertEquals(SpeedySnowboarding.STATE_PLAYING, SpeedySnowboarding.getState());
        waitFor(() -> SpeedySnowboarding.theGame.getScore() > score);
        tap(SpeedySnowboarding.button_pause);
        // In STATE_PAUSED the quit button goes back to the menu instead of offering a start ahead.
        tap(SpeedySnowboarding.button_quit);
        assertEquals(SpeedySnowboarding.STATE_MENU, SpeedySnowboarding.getState());
    }

    @Test
    public void leavingTheAppPausesTheRun() throws InterruptedException {
        launch();
        play();
        // onPause turns STATE_PLAYING into STATE_PAUSED, and onResume does not turn it back.
        controller.pause();
        assertEquals(SpeedySnowboarding.STATE_PAUSED, SpeedySnowboarding.getState());
        controller.resume();
        assertEquals(SpeedySnowboarding.STATE_PAUSED, SpeedySnowboarding.getState());
    }

    @Test
    public void startAheadCostsFiveCoinsAndZoomsWithoutCollisions() throws InterruptedException {
        // An average of 400 over 2 runs is 200, so zoomTo gets 200 − 100 = 100, the start the
        // offer shows.
        HighScoreStats.setAverageInfo(context, 400, 2, 1);
        SSSettings.addCoins(context, 8);
        launch();
        play();
        assertTrue(screen().contains("Start at 100 for"));
        // The offer is on screen, so onTouch checks button_quit too, and pressed takes 5 of the 8
        // coins, leaving 3.
        tap(SpeedySnowboarding.button_quit);
        assertEquals(3, SSSettings.playerCoinAmount(context));
        SSGame game = SpeedySnowboarding.theGame;
        assertTrue(game.isZooming());
        assertFalse(game.isCollisionActive());
        waitFor(() -> game.getScore() >= 100 && !game.isZooming());
        assertEquals(SpeedySnowboarding.STATE_PLAYING, SpeedySnowboarding.getState());
    }

    @Test
    public void noStartAheadWithFewCoins() throws InterruptedException {
        HighScoreStats.setAverageInfo(context, 400, 2, 1);
        SSSettings.addCoins(context, 5);
        launch();
        play();
        assertFalse(screen().contains("Start at 100 for"));
        // With the offer hidden, a playing run's touches reach only button_pause, so this tap does
        // nothing and the balance stays 5.
        tap(SpeedySnowboarding.button_quit);
        assertEquals(5, SSSettings.playerCoinAmount(context));
        assertFalse(SpeedySnowboarding.theGame.isZooming());
    }

    @Test
    public void bearModeKeepsItsOwnHighScore() throws InterruptedException {
        SSSettings.setGameMode(context, SSSettings.GAME_MODE_BEAR);
        // Stored for mode 1; the bear mode reads and writes its high score under mode 2, so the
        // menu shows 0.
        HighScoreStats.setHighScore(context, 50, 1);
        launch();
        assertTrue(screen().containsAll(List.of("Bear mode", "Your top: 0, average 0")));
        play();
        crash(Obstacle.COLLISION_BEAR, 3);
        assertEquals(3, HighScoreStats.getHighScore(context, 2));
        assertEquals(50, HighScoreStats.getHighScore(context, 1));
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
        launch();
        // The load listener marks each matching Sound as loaded, and play skips sounds that are
        // not loaded.
        for (int sound : new int[]{R.raw.turn, R.raw.coin, R.raw.crash}) shadowOf(activity.soundPool).notifyResourceLoaded(sound, true);
        play();
        // A tilt that makes the skier turn plays the turn sound once, until it stops turning.
        tilt(-6);
        waitFor(() -> shadowOf(activity.soundPool).wasResourcePlayed(R.raw.turn));
        crash(Obstacle.COLLISION_TREE, 0);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.crash));

        // Written while paused, because onResume reads soundEnabled again from the settings.
        controller.pause();
        FileLoading.saveJSON(context, "speedysnowboarding_settings",
                FileLoading.loadJSON(context, "speedysnowboarding_settings").put("sound", "n"));
        controller.resume();
        // Clears the plays from the first run, so the checks below see only this run.
        shadowOf(activity.soundPool).clearPlayed();
        play();
        tilt(6);
        Thread.sleep(300);
        crash(Obstacle.COLLISION_TREE, 0);
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.turn));
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.crash));
    }

    /** Waits until the sending thread has done all it was given. */
    private void sent() throws Exception {
        // The executor has a single thread and runs tasks in order, so this empty task finishing
        // means every task queued before it has finished.
        activity.online.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void finishedRunReachesTheServerAndComesBackAsOwnRow() throws Exception {
        ScoreServer server = new ScoreServer("stubs/scores.p12", 0);
        try {
            SSSettings.setServer(context, "https://localhost:" + server.port());
            SSSettings.setName(context, "Eve");
            launch();
            play();
            crash(Obstacle.COLLISION_TREE, 4);
            // Waits for crash()'s queueing task and the sendScores after it, which posts the run
            // and refreshes the top list.
            sent();
            // sendScores caches the fetched list and refreshScores loads it into topScores.
            Score own = SpeedySnowboarding.getTopScores()[0];
            assertTrue(own.isPlayerScore());
            assertEquals(4, own.getScore());
            tap(SpeedySnowboarding.button_quit);
            // The "#1" comes from the position the server returned with its list.
            assertTrue(screen().containsAll(List.of("1. Eve 4 (you)", "Your top: #1, 4, average 4")));
        } finally {
            server.stop();
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void offlineRunStaysQueuedAndIsSentOnTheNextTry() throws Exception {
        launch();
        play();
        crash(Obstacle.COLLISION_TREE, 2);
        sent();
        assertEquals(1, FileLoading.loadJSON(context, "speedysnowboarding_highscore_queue").getJSONArray("scores").length());
        // No list was fetched, so the cache holds no rows for this mode.
        assertEquals(null, SpeedySnowboarding.getTopScores()[0]);

        ScoreServer server = new ScoreServer("stubs/scores.p12", 0);
        try {
            controller.pause();
            SSSettings.setServer(context, "https://localhost:" + server.port());
            // onResume reads the new server address and queues sendScores again, which posts the
            // waiting run.
            controller.resume();
            sent();
            assertEquals(2, SpeedySnowboarding.getTopScores()[0].getScore());
            assertFalse(FileLoading.fileExists(context, "speedysnowboarding_highscore_queue"));
        } finally {
            server.stop();
        }
    }
}

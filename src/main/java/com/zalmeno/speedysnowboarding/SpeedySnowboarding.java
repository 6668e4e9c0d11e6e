package com.zalmeno.speedysnowboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity. It shows the SSCanvas, runs the game loop on its own thread and turns touches
 * and tilts into the menu, runs, pauses and crashes that SSCanvas draws. Finished runs are queued
 * and sent to the score server, whose top list fills the menu's table.
 */
public class SpeedySnowboarding extends Activity
        implements View.OnTouchListener, SensorEventListener, Runnable {

    static final int STATE_MENU = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_PAUSED = 3;
    static final int STATE_DEAD = 4;
    /**
     * Rows of the menu's table; the seventh text row of SSCanvas' title box is the player's own.
     */
    private static final int TOP_SCORES = 5;
    private static final long FRAME_MILLIS = 16;

    protected static SSGame theGame;
    protected static TouchButton button_character, button_settings, button_quit, button_pause;

    private static int state = STATE_MENU;
    private static Score[] topScores = new Score[TOP_SCORES];
    private static String playerTopPosition = "";
    private static int playerTopScore;
    private static double playerAverage;

    private SSCanvas canvas;
    private SensorManager sensorManager;
    private int gameMode, accelerometerMode, sensitivity;
    private boolean soundEnabled;
    private String server, uid;
    private volatile float tilt;
    private volatile boolean running;
    private Thread loop;
    SoundPool soundPool;
    private Sound soundTurn, soundCoin, soundCrash;
    /**
     * One thread for everything that touches the score queue or the server, so a run queued while
     * an earlier send is still going is never lost.
     */
    final ExecutorService online = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        state = STATE_MENU;
        theGame = null;
        canvas = (SSCanvas) findViewById(R.id.canvas);
        canvas.setOnTouchListener(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                for (Sound sound : new Sound[]{soundTurn, soundCoin, soundCrash}) {
                    if (sound.getSound() == sampleId) sound.setLoaded(status == 0);
                }
            }
        });
        soundTurn = new Sound(soundPool.load(this, R.raw.turn, 1));
        soundCoin = new Sound(soundPool.load(this, R.raw.coin, 1));
        soundCrash = new Sound(soundPool.load(this, R.raw.crash, 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameMode = SSSettings.getGameMode(this);
        accelerometerMode = SSSettings.getAccelerometerMode(this);
        sensitivity = SSSettings.getSensitivity(this);
        soundEnabled = SSSettings.soundEnabled(this);
        // Read here, so the sending thread never writes the settings file the game writes.
        server = SSSettings.getServer(this);
        uid = SSSettings.getUID(this);
        playerTopPosition = "";
        refreshScores(this);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        online.execute(sendScores);

        // The canvas has its size only after layout, so setup runs from the view's queue.
        canvas.post(new Runnable() {
            @Override
            public void run() {
                synchronized (canvas.getHolder()) {
                    canvas.setup(gameMode);
                    // The menu shows a fresh skier, with the character chosen in the shop.
                    if (theGame == null || state == STATE_MENU) theGame = newGame();
                }
            }
        });
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
        try {
            loop.join();
        } catch (InterruptedException ignored) {
        }
        sensorManager.unregisterListener(this);
        if (state == STATE_PLAYING) state = STATE_PAUSED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        online.shutdown();
        soundPool.release();
    }

    /**
     * The game loop: one step of the run, then one frame drawn.
     */
    @Override
    public void run() {
        while (running) {
            if (theGame != null) {
                update();
                canvas.drawShit();
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private SSGame newGame() {
        return new SSGame(canvas.getWidth(), canvas.getHeight(), getResources(), this,
                HighScoreStats.getHighScore(this, gameMode), gameMode);
    }

    /**
     * Moves the skier and the rows by one frame, checks collisions and cycles the bottom row.
     * Runs under the holder's lock, the one drawShit draws under.
     */
    private void update() {
        synchronized (canvas.getHolder()) {
            if (state != STATE_PLAYING) return;
            Player player = theGame.getPlayer();
            int width = canvas.getWidth();

            player.setDx(tilt, sensitivity);
            player.move(width);
            if (player.getAction() == Player.ACTION_TURN) {
                if (!soundTurn.getPlaying()) play(soundTurn);
                soundTurn.setPlaying(true);
            } else {
                soundTurn.setPlaying(false);
            }
            theGame.moveObjects();
            // A trail point every eighth of a row, the spacing Player starts its trail with.
            ArrayList<PointF> path = player.getPath();
            if (path.get(path.size() - 1).y
                    < player.getCollisionRect().centerY() - theGame.getRowHeight() / 8f) {
                player.updatePath();
            }

            Row last = null;
            for (Row row : theGame.getRows()) {
                last = row;
                if (!theGame.isCollisionActive()) continue;
                for (Obstacle obstacle : row.getObstacles()) {
                    if (obstacle.isCollided(player, width)) {
                        crash();
                        return;
                    }
                }
                for (NonPlayer object : row.getObjects()) {
                    if (object.isVisible() && object.isCollided(player, width)) {
                        object.turnInvisible();
                        theGame.addCoin();
                        play(soundCoin);
                    }
                }
            }
            // Once the bottom row has risen a whole row, a new one comes in below it.
            if (last.getY() <= canvas.getHeight() - theGame.getRowHeight()) {
                theGame.cycleRow(3);
                theGame.incrementScore();
                theGame.incrementDistance();
                player.increaseSpeed(theGame.getRowHeight() * 0.0005f);
            }
        }
    }

    private void crash() {
        state = STATE_DEAD;
        theGame.getPlayer().setGravestone();
        play(soundCrash);
        int score = theGame.getScore();
        if (theGame.isNewHS()) HighScoreStats.setHighScore(this, score, gameMode);
        HighScoreStats.addScoreToAverage(this, score, gameMode);
        SSSettings.addCoins(this, theGame.getCoinAmount());
        SSSettings.lostVirginity(this);
        refreshScores(this);

        final Score run = new Score(score, SSSettings.playerName(this), gameMode,
                System.currentTimeMillis());
        online.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Score> queue = HighScoreStats.loadHighscoreQueue(getApplicationContext());
                queue.add(run);
                HighScoreStats.saveHighscoreQueue(getApplicationContext(), queue);
            }
        });
        online.execute(sendScores);
    }

    private void startRun() {
        theGame = newGame();
        theGame.setStartTime();
        SSGame.start_ahead_visible = false;
        state = STATE_PLAYING;
    }

    private void play(Sound sound) {
        if (soundEnabled && sound.isLoaded()) soundPool.play(sound.getSound(), 1, 1, 0, 0, 1);
    }

    /**
     * A touch presses the button under it, which SSCanvas draws; the button acts when it is let go
     * of while still under the finger.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        synchronized (canvas.getHolder()) {
            if (button_pause == null) return true;
            TouchButton[] buttons;
            if (state == STATE_MENU) {
                buttons = new TouchButton[]{button_character, button_settings, button_quit, button_pause};
            } else if (state == STATE_PLAYING && !SSGame.start_ahead_visible) {
                buttons = new TouchButton[]{button_pause};
            } else {
                buttons = new TouchButton[]{button_quit, button_pause};
            }
            for (TouchButton button : buttons) {
                boolean under = button.hasCords(event.getX(), event.getY());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (under && button.getTouching()) pressed(button);
                    button.setTouching(false);
                } else {
                    button.setTouching(under && event.getAction() != MotionEvent.ACTION_CANCEL);
                }
            }
        }
        return true;
    }

    private void pressed(TouchButton button) {
        if (button == button_pause) {
            if (state == STATE_PLAYING) state = STATE_PAUSED;
            else if (state == STATE_PAUSED) state = STATE_PLAYING;
            else startRun();
        } else if (button == button_quit) {
            if (state == STATE_MENU) {
                finish();
            } else if (state == STATE_PLAYING) {
                // Start ahead: the offer SSCanvas draws costs 5 coins.
                SSSettings.removeCoins(this, 5);
                theGame.zoomTo((int) playerAverage - 100);
            } else {
                state = STATE_MENU;
            }
        } else if (button == button_character) {
            startActivity(new Intent(this, SSCharacter.class));
        } else if (button == button_settings) {
            startActivity(new Intent(this, SSSettings.class));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Tilting to the right makes x negative in portrait and y positive on its side.
        if (accelerometerMode == SSSettings.ACCELEROMETER_X) {
            tilt = -event.values[0];
        } else {
            tilt = event.values[1];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void refreshScores(Context context) {
        topScores = HighScoreStats.loadHighscoreCache(context, TOP_SCORES, gameMode);
        playerTopScore = HighScoreStats.getHighScore(context, gameMode);
        playerAverage = HighScoreStats.getAverageScore(context, gameMode);
    }

    /**
     * Sends the queued runs in order and keeps the rest queued from the first that fails, then
     * fetches the current mode's top list into the cache the menu reads.
     */
    private final Runnable sendScores = new Runnable() {
        @Override
        public void run() {
            Context context = getApplicationContext();
            ArrayList<Score> unsent = new ArrayList<>();
            for (Score score : HighScoreStats.loadHighscoreQueue(context)) {
                String name = score.getName().equals("") ? "FA_SS_NONAME" : score.getName();
                if (unsent.size() > 0 || KJPCServer.post(server + "/scores", null, null, Arrays.asList(
                        new Pair<>("uid", uid),
                        new Pair<>("name", name),
                        new Pair<>("score", String.valueOf(score.getScore())),
                        new Pair<>("gamemode", String.valueOf(score.getGameMode())),
                        new Pair<>("timestamp", String.valueOf(score.getTimestamp())))) == null) {
                    unsent.add(score);
                }
            }
            HighScoreStats.saveHighscoreQueue(context, unsent);

            String list = KJPCServer.get(server + "/scores?gamemode=" + gameMode + "&uid=" + uid);
            if (list != null) {
                try {
                    JSONObject json = new JSONObject(list);
                    JSONArray rows = json.getJSONArray("scores");
                    Score[] scores = new Score[rows.length()];
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        scores[i] = new Score(row.getInt("score"), row.getString("name"),
                                row.getInt("isPlayer"), gameMode);
                    }
                    HighScoreStats.saveHighscoreCache(context, scores, gameMode);
                    playerTopPosition = json.optString("position");
                } catch (JSONException ignored) {
                }
            }
            refreshScores(context);
        }
    };

    public static int getState() {
        return state;
    }

    public static Score[] getTopScores() {
        return topScores;
    }

    public static String getPlayerTopPosition() {
        return playerTopPosition;
    }

    public static int getPlayerTopScore() {
        return playerTopScore;
    }

    public static double getPlayerAverage() {
        return playerAverage;
    }
}

/*
 * Robolectric tests that build Player, Obstacle and Row straight from the app's resources and read
 * HighScoreStats, SSSettings and Player through the application's private files. They check four
 * things: the collision sweep, how a row lays out its obstacles, how often bears appear, and how
 * top lists and high scores are stored per game mode. This includes empty or older high-score
 * files.
 */
package com.zalmeno.speedysnowboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the runs, the bear mode and the menu's table. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /**
     * The tree starts wholly below the player. One moveVertical(-150) puts it wholly above, yet
     * isCollided still reports a hit, so the check covers the path travelled and not only the end
     * position. 320 is the width handed to isCollided.
     */
    @Test
    public void obstacleThatJumpsPastThePlayerInOneStepStillCollides() {
        Player player = new Player(100, 150, 94, resources, Player.PLAYER_PENGUIN_1, Player.BOARD_FA_1, 4);
        Obstacle tree = new Obstacle(ImageLoading.loadImage(resources, R.drawable.tree0), 80, 240, 94, Obstacle.COLLISION_TREE);
        assertTrue(tree.getCollisionRect().top > player.getCollisionRect().bottom);
        tree.moveVertical(-150);
        assertTrue(tree.getCollisionRect().bottom < player.getCollisionRect().top);
        assertTrue(tree.isCollided(player, 320));
        // The sweep follows the trunk, which sits right of the image's left edge.
        float left = player.getCollisionRect().left, right = player.getCollisionRect().right;
        // Both trees are placed from the player's collision rect and swept the same 150 px. At
        // left - 30 the trunk lands on the player. At right - 5 the trunk, being right of the
        // image's left edge, lands beside it.
        Obstacle trunkOnPlayer = new Obstacle(ImageLoading.loadImage(resources, R.drawable.tree0), left - 30, 240, 94, Obstacle.COLLISION_TREE);
        Obstacle trunkBeside = new Obstacle(ImageLoading.loadImage(resources, R.drawable.tree0), right - 5, 240, 94, Obstacle.COLLISION_TREE);
        trunkOnPlayer.moveVertical(-150);
        trunkBeside.moveVertical(-150);
        assertTrue(trunkOnPlayer.isCollided(player, 320));
        assertFalse(trunkBeside.isCollided(player, 320));
    }

    @Test
    public void rowObstaclesStandSideBySideOnTheScreen() {
        // Rows are random, so 100 are built. In each, obstacles must come in rising x, each start
        // at or past the previous image's right edge, the first start at -20 or more and the last
        // end at 340 or less.
        for (int i = 0; i < 100; i++) {
            float upto = -20;
            for (Obstacle obstacle : new Row(320, false, 3, 20, 100, resources, false, false, 2, false).getObstacles()) {
                assertTrue(obstacle.getX() >= upto);
                upto = obstacle.getX() + obstacle.getImage().getWidth();
            }
            assertTrue(upto <= 340);
        }
    }

    @Test
    public void emptyFilesLeftByABrokenWriteCountAsUnset() throws Exception {
        // Empty files, as a write cut short leaves them, must read as unset. The player file gives
        // the default penguin, and after lostVirginity the high-score file gives 0 for mode 1.
        new FileOutputStream(context.getFileStreamPath("speedysnowboarding_player")).close();
        assertEquals(Player.PLAYER_PENGUIN_1, Player.getPlayerCharacter(context));
        new FileOutputStream(context.getFileStreamPath("speedysnowboarding_highscore")).close();
        SSSettings.lostVirginity(context);
        assertEquals(0, HighScoreStats.getHighScore(context, 1));
    }

    @Test
    public void bearModeRowsHoldFarMoreBears() {
        // The two rows differ only in the last constructor flag. Out of 200 rows each, fewer than
        // 20 hold a bear without it and more than 100 with it.
        int bears = 0, pickyBears = 0;
        for (int i = 0; i < 200; i++) {
            if (new Row(320, false, 3, 20, 100, resources, false, true, 2, false).hasBear()) bears++;
            if (new Row(320, false, 3, 20, 100, resources, false, true, 2, true).hasBear()) pickyBears++;
        }
        assertTrue(bears < 20);
        assertTrue(pickyBears > 100);
    }

    @Test
    public void topListsAreKeptPerGameMode() {
        // The caches for modes 1 and 2 must not overwrite each other. Loading 5 rows pads past the
        // saved entries with null. A third Score argument of 1 marks the player's own score.
        HighScoreStats.saveHighscoreCache(context, new Score[]{new Score(9, "Al", 0, 1)}, 1);
        HighScoreStats.saveHighscoreCache(context, new Score[]{new Score(7, "Bea", 1, 2)}, 2);
        assertEquals("Al", HighScoreStats.loadHighscoreCache(context, 5, 1)[0].getName());
        assertNull(HighScoreStats.loadHighscoreCache(context, 5, 1)[1]);
        assertTrue(HighScoreStats.loadHighscoreCache(context, 5, 2)[0].isPlayerScore());
    }

    @Test
    public void olderHighScoreFileIsReadOnlyAfterAFinishedRun() throws Exception {
        // A file in the older format holding 42 is ignored until lostVirginity runs. From then on
        // mode 1 reports 42 even after that file is deleted, while mode 2 stays 0.
        try (FileOutputStream old = context.openFileOutput("speedysnowboarding_highscore", Context.MODE_PRIVATE)) {
            old.write("42\n".getBytes());
        }
        assertEquals(0, HighScoreStats.getHighScore(context, 1));
        SSSettings.lostVirginity(context);
        assertEquals(42, HighScoreStats.getHighScore(context, 1));
        context.deleteFile("speedysnowboarding_highscore");
        assertEquals(42, HighScoreStats.getHighScore(context, 1));
        assertEquals(0, HighScoreStats.getHighScore(context, 2));
    }
}

/*
 * Holds the state of one run: the player, a queue of rows scrolling up the screen, and the score,
 * distance, coins and zoom state. The constructor splits the canvas height into 16 rows and fills
 * the queue from just above the screen to just below it. cycleRow adds a row at the bottom edge
 * and drops the head, spacing out coins and bears and holding them back during and after a zoom.
 * moveObjects moves every row and the player's path by the player's vertical speed.
 */
package com.zalmeno.speedysnowboarding;

import android.content.Context;
import android.content.res.Resources;

import java.util.LinkedList;
import java.util.Queue;

public class SSGame {

    /**
     * 0 when no bear was recently placed. It is set to 1 when a row gets a bear, then counted up
     * on each later cycle until the gap is long enough.
     */
    private int wasBear;
    private Resources resources;
    private int canvasWidth;
    private int canvasHeight;

    private int gameMode;
    private boolean bearMode;

    private boolean zooming;
    private int zoomTarget;
    private int zoomPostCounter;

    private float objectMax;
    private int rowHeight;

    private Player player;
    private int score;
    private int distance;
    private int coinAmount;
    private Queue<Row> rows;
    protected static boolean start_ahead_visible;
    private int oldHS;

    private boolean collisionActive;

    private int wasCoin;
    private long startTime;

    private final static int rowAmount = 16;

    public SSGame(int canvasWidth, int canvasHeight, Resources resources, Context context, int oldHS, int gamemode) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.resources = resources;
        this.gameMode = gamemode;
        if(this.gameMode == SSSettings.GAME_MODE_BEAR) {
            this.bearMode = true;
        } else {
            this.bearMode = false;
        }
        wasBear = 0;
        zooming = false;
        zoomTarget = 0;
        zoomPostCounter = 5;
        // Example: a height of 1600 gives rowHeight 100 and objectMax 1600/17 = 94, because the
        // division is done in int before conversion to float.
        rowHeight = canvasHeight/rowAmount;
        objectMax = canvasHeight/(rowAmount+1);
        float playerX = canvasWidth/2;
        float playerY = rowHeight*3/2;
        Character playerCharacter = Player.getPlayerCharacter(context);
        Board playerBoard = Player.getPlayerBoard(context);
        player = new Player(playerX, playerY, this.objectMax, resources, playerCharacter, playerBoard, (float) (rowHeight*0.04));
        score = 0;
        distance = 0;
        coinAmount = 0;
        rows = new LinkedList<Row>();
        this.oldHS = oldHS;
        wasCoin = 0;
        collisionActive = true;
        generateInitial();
        startTime = 0;
    }

    /**
     * Collisions are turned off from here until after the zoom. The zoom ends in cycleRow once
     * score reaches zoomT.
     */
    public void zoomTo(int zoomT) {
        zooming = true;
        zoomTarget = zoomT;
        SSGame.start_ahead_visible = false;
        player.startZooming((float) (rowHeight*1.5));
        collisionActive = false;
    }

    public boolean isZooming() {
        return zooming;
    }

    public boolean isCollisionActive() {
        return collisionActive;
    }

    public void setStartTime() {
        startTime = System.nanoTime();
    }



    public long getStartTime() {
        return startTime;
    }

    public boolean isNewHS() {
        return score > oldHS;
    }

    public void setHS(int score) {
        oldHS = score;
    }

    private void generateInitial() {
        Row row;
        boolean safe = true;
        int count = 0;
        boolean coinAllowed;
        // Steps from one row above the screen to one row below it: 19 rows when the height is an
        // exact multiple of rowHeight. The first seven rows, count 0 to 6, are safe.
        for(int h = -1*rowHeight; h <= canvasHeight + rowHeight; h += rowHeight) {
            // The first rows are generated without obstacles
            if(count > 6) {
                safe = false;
            }
            // A row right after a coin row is never allowed a coin.
            if(wasCoin > 0) {
                coinAllowed = false;
                wasCoin = 0;
            } else {
                coinAllowed = true;
            }
            row = new Row(canvasWidth, safe, 3, objectMax, h, resources, coinAllowed, false, -1, false);
            rows.add(row);
            if(row.hasCoin()) {
                wasCoin = 1;
            }
            count++;
        }
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public Player getPlayer() {
        return player;
    }

    public void addCoin() {
        coinAmount ++;
        score += 10;
    }

    public int getCoinAmount() {
        return coinAmount;
    }

    public Queue<Row> getRows() {
        return rows;
    }

    public void cycleRow(int type) {
        Row row;
        boolean coinAllowed;
        boolean bearAllowed;
        if(wasCoin > 0) {
            coinAllowed = false;
            wasCoin = 0;
        } else {
            coinAllowed = true;
        }
        // After a bear row, normal mode blocks the next three rows (wasBear goes 1→2→3→4) and
        // allows one again at the fourth, when 4 > 3. Bear mode blocks only two rows.
        if((!bearMode && wasBear > 3) || (bearMode && wasBear > 2)) {
            bearAllowed = true;
            wasBear = 0;
        } else if(wasBear > 0){
            bearAllowed = false;
            wasBear++;
        } else {
            bearAllowed = true;
        }
        // When the zoom ends, the counter restarts at 0. This call and the next 14 get no coins or
        // bears, and the cycle after that turns collisions back on. Because the constructor sets
        // the counter to 5, the first 10 cycled rows of a game are also held back.
        if(zooming && score >= this.zoomTarget) {
            zooming = false;
            player.stopZooming();
            zoomPostCounter = 0;
        }
        if(zoomPostCounter < 15) {
            zoomPostCounter++;
            coinAllowed = false;
            bearAllowed = false;
        } else if(!zooming && !collisionActive) {
            collisionActive = true;
        }
        if(zooming) {
            coinAllowed = false;
            bearAllowed = false;
        }
        // The new row starts at the bottom edge, and removing the head keeps the number of rows
        // constant.
        row = new Row(canvasWidth, false, type, objectMax, canvasHeight, resources, coinAllowed, bearAllowed, player.getYSpeed(), bearMode);
        rows.add(row);
        if(row.hasCoin()) {
            wasCoin = 1;
        }
        if(row.hasBear()) {
            wasBear = 1;
        }
        rows.remove();
    }

    public void incrementScore() {
        score++;
    }

    public int getScore() {
        return score;
    }

    public void incrementDistance() {
        distance++;
    }

    public int getDistanceNumber() {
        return distance;
    }

    public void moveObjects() {
        // The speed is negated so the rows and the path move up the screen as the player goes
        // down.
        float move = player.getYSpeed() * -1;
        for(Row currentRow : rows) {
            currentRow.move(move);
        }
        player.movePath(move);
    }
}

/*
 * Models the snowboarder: it builds the sprite by drawing a rotated board bitmap under a character
 * bitmap, steers it from a horizontal swipe velocity, works out its downhill speed, wraps it
 * across the screen edges and keeps a trail of points. setDx sets dx and angle, which move,
 * getYSpeed and makePlayer then read; move refreshes the collision rect that updatePath samples.
 * The static part holds the character and board catalogs and stores the chosen pair as one
 * "characterId,boardId" line in a private app file. When that file cannot be used, the penguin and
 * BOARD_FA_1 defaults are written back.
 */
package com.zalmeno.speedysnowboarding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class Player extends Object {
    /**
     * Stored in action by move whenever the board angle is at least 25 degrees either way.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_TURN = 1;

    /**
     * dx is the horizontal step applied by each move call; speed starts at zoomSpeed and grows
     * through increaseSpeed, with maxSpeed fixed at twenty times the starting value.
     */
    private float dx, speed, maxSpeed;
    /**
     * Degrees the board bitmap is rotated by in makePlayer; setDx sets it to -80 times velocity
     * over maxVelocity.
     */
    private float angle;
    private int action;
    /**
     * setDx scales the board's angle by this, so a full-strength swipe tilts the board by exactly
     * this many degrees.
     */
    private static final int maxAngle = 80;
    private Resources resources;
    /**
     * While zooming is true, getYSpeed returns zoomSpeed and ignores speed and dx.
     */
    private boolean zooming;
    private float zoomSpeed;
    /**
     * Facing drawn last time, kept so makePlayer only flips the character outside the band from -5
     * to 5 degrees.
     */
    private boolean playerRight;
    private Bitmap gravestone;
    /**
     * Set by setGravestone; once true, setDx stops changing dx, angle and the image.
     */
    private boolean dead;
    /**
     * First in, first out trail: updatePath adds one point and drops one, but each wrap in move
     * adds two points without removing any, so the queue grows by two per wrap.
     */
    private Queue<PointF> path;
    private Character character;
    private Board board;


    /**
     * Name of the app-private file that getPlayerInfo reads and setPlayerInfo overwrites.
     */
    private static final String filename_character = "speedysnowboarding_player";
    /**
     * The first argument is the id written to the save file; ids don't follow declaration order
     * (PLAYER_MONKEY_3 is 8) and must stay unique, because lookup returns the first match. The
     * four-argument form supplies separate left and right drawables.
     */
    public static final Character PLAYER_PENGUIN_1 = new Character(1, R.drawable.player_penguin, 50);
    public static final Character PLAYER_BEAR_1 = new Character(2, R.drawable.player_bear, 50);
    public static final Character PLAYER_ROBOT_1 = new Character(3, R.drawable.player_robot, 100);
    public static final Character PLAYER_GIRL_1 = new Character(4, R.drawable.player_girl_1, 150);
    public static final Character PLAYER_BOY_1 = new Character(5, R.drawable.player_boy_1, 200);
    public static final Character PLAYER_REINDEER_1 = new Character(6, R.drawable.player_reindeer, 250);
    public static final Character PLAYER_SNOWMAN_1 = new Character(7, R.drawable.player_snowman, 300);
    public static final Character PLAYER_BIRD_1 = new Character(13, R.drawable.player_bird_1, 350);
    public static final Character PLAYER_SNAKE_1 = new Character(14, R.drawable.player_snake_1, 400);
    public static final Character PLAYER_TIGER = new Character(19, R.drawable.player_tiger, 450);
    public static final Character PLAYER_DUCK = new Character(20, R.drawable.player_duck, 500);
    public static final Character PLAYER_MONKEY_1 = new Character(10, R.drawable.player_monkey_1, 550);
    public static final Character PLAYER_MONKEY_2 = new Character(15, R.drawable.player_monkey_2_left, R.drawable.player_monkey_2_right, 600);
    public static final Character PLAYER_MONKEY_3 = new Character(8, R.drawable.player_monkey_3, 650);
    public static final Character PLAYER_PENGUIN_2 = new Character(11, R.drawable.player_penguin_2_left, R.drawable.player_penguin_2_right, 700);
    public static final Character PLAYER_PENGUIN_3 = new Character(12, R.drawable.player_penguin_3, 750);
    public static final Character PLAYER_GHOST_1 = new Character(16, R.drawable.player_ghost_1, 800);
    public static final Character PLAYER_GHOST_2 = new Character(17, R.drawable.player_ghost_2_left, R.drawable.player_ghost_2_right, 850);
    public static final Character PLAYER_GHOST_3 = new Character(18, R.drawable.player_ghost_3, 900);

    /**
     * Board ids are saved in the second field of the file and must be unique across the boards
     * array.
     */
    public static final Board BOARD_DARKGRAY_FA = new Board(16, R.drawable.board_darkgray_fa, 20);
    public static final Board BOARD_FA_1 = new Board(17, R.drawable.board_fa_1, 20);
    public static final Board BOARD_GREEN_FA = new Board(19, R.drawable.board_green_fa, 20);
    public static final Board BOARD_LIGHTBLUE_DESIGN_1 = new Board(20, R.drawable.board_lightblue_design_1, 80);
    public static final Board BOARD_LIGHTBLUE_FA = new Board(21, R.drawable.board_lightblue_fa, 20);
    public static final Board BOARD_LIGHTGRAY_DESIGN_1 = new Board(22, R.drawable.board_lightgray_design_1, 40);
    public static final Board BOARD_LIGHTGRAY_DESIGN_2 = new Board(23, R.drawable.board_lightgray_design_2, 40);
    public static final Board BOARD_LIGHTGRAY_DESIGN_3 = new Board(24, R.drawable.board_lightgray_design_3, 40);
    public static final Board BOARD_LIGHTGRAY_DESIGN_4 = new Board(25, R.drawable.board_lightgray_design_4, 40);
    public static final Board BOARD_LIGHTGRAY_DESIGN_5 = new Board(26, R.drawable.board_lightgray_design_5, 40);
    public static final Board BOARD_LIGHTGRAY_DESIGN_6 = new Board(27, R.drawable.board_lightgray_design_6, 40);
    public static final Board BOARD_LIGHTGRAY_DESIGN_7 = new Board(28, R.drawable.board_lightgray_design_7, 40);
    public static final Board BOARD_LIGHTGRAY_DESIGN_8 = new Board(29, R.drawable.board_lightgray_design_8, 40);
    public static final Board BOARD_LIGHTGRAY_FA = new Board(30, R.drawable.board_lightgray_fa, 20);
    public static final Board BOARD_PINK_FA = new Board(33, R.drawable.board_pink_fa, 20);
    public static final Board BOARD_PURPLE_FA = new Board(34, R.drawable.board_purple_fa, 20);
    public static final Board BOARD_RED_FA = new Board(35, R.drawable.board_red_fa, 20);
    public static final Board BOARD_CANDYCANE_1 = new Board(1, R.drawable.board_candycane_1, 60);
    public static final Board BOARD_CANDYCANE_2 = new Board(2, R.drawable.board_candycane_2, 60);
    public static final Board BOARD_CANDYCANE_3 = new Board(3, R.drawable.board_candycane_3, 60);
    public static final Board BOARD_CANDYCANE_4 = new Board(4, R.drawable.board_candycane_4, 60);
    public static final Board BOARD_CANDYCANE_5 = new Board(5, R.drawable.board_candycane_5, 60);
    public static final Board BOARD_CANDYCANE_6 = new Board(6, R.drawable.board_candycane_6, 60);
    public static final Board BOARD_CANDYCANE_7 = new Board(7, R.drawable.board_candycane_7, 60);
    public static final Board BOARD_CANDYCANE_8 = new Board(8, R.drawable.board_candycane_8, 60);
    public static final Board BOARD_CANDYCANE_9 = new Board(9, R.drawable.board_candycane_9, 60);
    public static final Board BOARD_CANDYCANE_10 = new Board(10, R.drawable.board_candycane_10, 60);
    public static final Board BOARD_CANDYCANE_11 = new Board(11, R.drawable.board_candycane_11, 60);
    public static final Board BOARD_WHITE_DESIGN_2 = new Board(37, R.drawable.board_white_design_2, 80);
    public static final Board BOARD_WHITE_DESIGN_3= new Board(38, R.drawable.board_white_design_3, 80);
    public static final Board BOARD_WHITE_DESIGN_4 = new Board(39, R.drawable.board_white_design_4, 80);
    public static final Board BOARD_WHITE_DESIGN_5 = new Board(40, R.drawable.board_white_design_5, 80);
    public static final Board BOARD_WHITE_DESIGN_6 = new Board(41, R.drawable.board_white_design_6, 80);
    public static final Board BOARD_WHITE_DESIGN_7 = new Board(42, R.drawable.board_white_design_7, 80);
    public static final Board BOARD_WHITE_DESIGN_8 = new Board(43, R.drawable.board_white_design_8, 80);
    public static final Board BOARD_WHITE_DESIGN_9 = new Board(44, R.drawable.board_white_design_9, 80);
    public static final Board BOARD_ORANGE_DESIGN_1 = new Board(45, R.drawable.board_orange_design_1, 100);
    public static final Board BOARD_ORANGE_DESIGN_2 = new Board(46, R.drawable.board_orange_design_2, 100);
    public static final Board BOARD_ORANGE_DESIGN_3 = new Board(47, R.drawable.board_orange_design_3, 100);
    public static final Board BOARD_ORANGE_DESIGN_4 = new Board(48, R.drawable.board_orange_design_4, 100);
    public static final Board BOARD_ORANGE_DESIGN_5 = new Board(49, R.drawable.board_orange_design_5, 100);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_1 = new Board(50, R.drawable.board_superlightgray_design_1, 120);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_2 = new Board(51, R.drawable.board_superlightgray_design_2, 120);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_3 = new Board(52, R.drawable.board_superlightgray_design_3, 120);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_4 = new Board(53, R.drawable.board_superlightgray_design_4, 120);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_5 = new Board(54, R.drawable.board_superlightgray_design_5, 120);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_6 = new Board(55, R.drawable.board_superlightgray_design_6, 120);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_7 = new Board(56, R.drawable.board_superlightgray_design_7, 120);
    public static final Board BOARD_SUPERLIGHTGRAY_DESIGN_8 = new Board(57, R.drawable.board_superlightgray_design_8, 120);
    public static final Board BOARD_INVISIBLE_1 = new Board(58, R.drawable.board_invisible_1, 140);
    public static final Board BOARD_INVISIBLE_2 = new Board(59, R.drawable.board_invisible_2, 140);
    public static final Board BOARD_INVISIBLE_3 = new Board(60, R.drawable.board_invisible_3, 140);
    public static final Board BOARD_INVISIBLE_4 = new Board(61, R.drawable.board_invisible_4, 140);
    public static final Board BOARD_INVISIBLE_5 = new Board(62, R.drawable.board_invisible_5, 140);
    public static final Board BOARD_INVISIBLE_6 = new Board(63, R.drawable.board_invisible_6, 140);
    public static final Board BOARD_INVISIBLE_7 = new Board(64, R.drawable.board_invisible_7, 140);
    public static final Board BOARD_INVISIBLE_8 = new Board(65, R.drawable.board_invisible_8, 140);
    public static final Board BOARD_INVISIBLE_9 = new Board(66, R.drawable.board_invisible_9, 140);
    public static final Board BOARD_INVISIBLE_10 = new Board(67, R.drawable.board_invisible_10, 140);

    /**
     * Search list for getPlayerCharacter: a Character missing from it can be saved, but on reload
     * it is not found and the defaults are written instead.
     */
    public static final Character[] characters = {PLAYER_PENGUIN_1, PLAYER_BEAR_1, PLAYER_ROBOT_1, PLAYER_GIRL_1, PLAYER_BOY_1, PLAYER_REINDEER_1, PLAYER_SNOWMAN_1,
                                                    PLAYER_BIRD_1, PLAYER_SNAKE_1, PLAYER_TIGER, PLAYER_DUCK, PLAYER_MONKEY_1, PLAYER_MONKEY_2, PLAYER_MONKEY_3,
                                                    PLAYER_PENGUIN_2, PLAYER_PENGUIN_3, PLAYER_GHOST_1, PLAYER_GHOST_2, PLAYER_GHOST_3};

    /**
     * Search list for getPlayerBoard, with the same rule: only boards listed here can be restored
     * from the file.
     */
    public static final Board[] boards = {BOARD_FA_1, BOARD_PINK_FA, BOARD_PURPLE_FA, BOARD_RED_FA,
                                        BOARD_LIGHTBLUE_FA,
                                        BOARD_LIGHTGRAY_FA, BOARD_GREEN_FA, BOARD_DARKGRAY_FA,
                                        BOARD_LIGHTGRAY_DESIGN_1, BOARD_LIGHTGRAY_DESIGN_2, BOARD_LIGHTGRAY_DESIGN_3, BOARD_LIGHTGRAY_DESIGN_4,
                                        BOARD_LIGHTGRAY_DESIGN_5, BOARD_LIGHTGRAY_DESIGN_6, BOARD_LIGHTGRAY_DESIGN_7, BOARD_LIGHTGRAY_DESIGN_8,
                                        BOARD_CANDYCANE_1, BOARD_CANDYCANE_2, BOARD_CANDYCANE_3, BOARD_CANDYCANE_4, BOARD_CANDYCANE_5,
                                        BOARD_CANDYCANE_6, BOARD_CANDYCANE_7, BOARD_CANDYCANE_8, BOARD_CANDYCANE_9, BOARD_CANDYCANE_10, BOARD_CANDYCANE_11,
                                        BOARD_LIGHTBLUE_DESIGN_1, BOARD_WHITE_DESIGN_2, BOARD_WHITE_DESIGN_3, BOARD_WHITE_DESIGN_4, BOARD_WHITE_DESIGN_5,
                                        BOARD_WHITE_DESIGN_6, BOARD_WHITE_DESIGN_7, BOARD_WHITE_DESIGN_8, BOARD_WHITE_DESIGN_9, BOARD_ORANGE_DESIGN_1,
                                        BOARD_ORANGE_DESIGN_2, BOARD_ORANGE_DESIGN_3, BOARD_ORANGE_DESIGN_4, BOARD_ORANGE_DESIGN_5,
                                        BOARD_SUPERLIGHTGRAY_DESIGN_1, BOARD_SUPERLIGHTGRAY_DESIGN_2, BOARD_SUPERLIGHTGRAY_DESIGN_3, BOARD_SUPERLIGHTGRAY_DESIGN_4,
                                        BOARD_SUPERLIGHTGRAY_DESIGN_5, BOARD_SUPERLIGHTGRAY_DESIGN_6, BOARD_SUPERLIGHTGRAY_DESIGN_7, BOARD_SUPERLIGHTGRAY_DESIGN_8,
                                        BOARD_INVISIBLE_1, BOARD_INVISIBLE_2, BOARD_INVISIBLE_3, BOARD_INVISIBLE_4,
                                        BOARD_INVISIBLE_5, BOARD_INVISIBLE_6, BOARD_INVISIBLE_7, BOARD_INVISIBLE_8,
                                        BOARD_INVISIBLE_9, BOARD_INVISIBLE_10};


    /**
     * zoomSpeed is also the starting speed, so zoomSpeed 5 gives speed 5 and maxSpeed 100.
     */
    public Player(float x, float y, float image_scale, Resources resources, Character character, Board board, float zoomSpeed) {
        super(x, y, image_scale);
        this.resources = resources;
        zooming = false;
        this.zoomSpeed = zoomSpeed;
        playerRight = false;
        // Loaded once here so setGravestone only has to swap the image.
        gravestone = ImageLoading.loadImage(resources, R.drawable.gravestone);
        action = ACTION_NONE;
        dead = false;
        dx = 0;
        speed = zoomSpeed;
        maxSpeed = 20*speed;
        this.board = board;
        this.character = character;
        // makePlayer reads angle, board and character, so those fields must be set before this
        // call.
        super.setImage(makePlayer());
        setRect(x, y);
        // Shifts left by half the sprite width so the x passed in becomes the horizontal centre;
        // it needs the rect from setRect for the width.
        setX(getX()-getRect().width()/2f);
        // makeRect works from the centred x, so this must come after the shift.
        setCollisionRect(makeRect());
        path = new LinkedList<PointF>();
        // Seeds thirteen points straight up the collision centre column, from -y/12 to 11y/12 in
        // steps of y/12; with y = 1200 that is -100, 0, 100 up to 1100.
        path.add(new PointF(getCollisionRect().centerX(), -1*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 0));
        path.add(new PointF(getCollisionRect().centerX(), 1*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 2*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 3*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 4*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 5*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 6*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 7*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 8*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 9*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 10*y/12f));
        path.add(new PointF(getCollisionRect().centerX(), 11*y/12f));
    }

    /**
     * This returns null when the file is missing, empty or unreadable.
     */
    private static String[] getPlayerInfo(Context context) {
        // Try-with-resources closes the stream, and only the first line is read.
        try (FileInputStream fis = context.openFileInput(filename_character)) {
            InputStreamReader inputStreamReader =
                    new InputStreamReader(fis, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = reader.readLine();
            return line == null ? null : line.split(",");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses the first field and searches characters for that id. If the file is missing, does not
     * hold exactly two fields, or holds an unknown or non-numeric id, both defaults are rewritten,
     * so "99,35" becomes "1,17" and the saved board is lost too.
     */
    public static Character getPlayerCharacter(Context context) {
        String[] results = getPlayerInfo(context);
        if (results != null && results.length == 2) {
            Integer characterID = null;
            try
            {
                // A parse failure leaves characterID null, which skips the search.
                characterID = Integer.parseInt(results[0]);
            }
            catch (NumberFormatException nfe) {}
            if (characterID != null) {
                for (Character check : characters) {
                    if (check.getId() == characterID) return check;
                }
            }
        }
        setPlayerInfo(context, PLAYER_PENGUIN_1, BOARD_FA_1);
        return PLAYER_PENGUIN_1;
    }

    /**
     * Mirrors getPlayerCharacter for the second field; any failure also resets the saved character
     * to the penguin.
     */
    public static Board getPlayerBoard(Context context) {
        String[] results = getPlayerInfo(context);
        if (results != null && results.length == 2) {
            Integer boardID = null;
            try
            {
                boardID = Integer.parseInt(results[1]);
            }
            catch (NumberFormatException nfe) {}
            if (boardID != null) {
                for (Board check : boards) {
                    if (check.getId() == boardID) return check;
                }
            }
        }
        setPlayerInfo(context, PLAYER_PENGUIN_1, BOARD_FA_1);
        return BOARD_FA_1;
    }

    /**
     * MODE_PRIVATE replaces the whole file with the two ids and no newline, matching the single
     * line getPlayerInfo reads; a failed write is silently ignored.
     */
    private static void setPlayerInfo(Context context, Character character, Board board) {
        try (FileOutputStream outputStream = context.openFileOutput(filename_character, Context.MODE_PRIVATE)) {
            outputStream.write(String.valueOf(character.getId() + "," + String.valueOf(board.getId())).getBytes());
        } catch (IOException e) {
        }
    }

    public static void setPlayerCharacter(Context context, Character newcharacter) {
        // getPlayerBoard runs first and may itself rewrite the defaults; this write then replaces
        // them with the new character.
        setPlayerInfo(context, newcharacter, getPlayerBoard(context));
    }

    public static void setPlayerBoard(Context context, Board newboard) {
        // Same order as setPlayerCharacter: the current character is read, possibly reset to the
        // penguin, and then saved with the new board.
        setPlayerInfo(context, getPlayerCharacter(context), newboard);
    }

    public void stopZooming() {
        zooming = false;
    }

    /**
     * Reloads both drawables on every call. The character faces right when angle < -5, or when it
     * already faced right and angle < 5: facing right at 3 degrees stays right, at 6 turns left,
     * and facing left at -3 stays left.
     */
    private Bitmap makePlayer() {
        // images to draw
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap boardf = ImageLoading.loadImage(resources, board.getResourceID());
        // Rotating with filtering makes the board bitmap's bounds larger for angles that aren't
        // multiples of 90.
        boardf = Bitmap.createBitmap(boardf, 0, 0, boardf.getWidth(), boardf.getHeight(), matrix, true);
        Bitmap playerf = ImageLoading.loadImage(resources, character.getResourceID());
        if ((playerRight && angle < 5) || angle < -5) {
            if (character.hasTwoImages()) { //if there is a separate right image, use it
                playerf = ImageLoading.loadImage(resources, character.getResourceIDRight());
            }
            else { //if only one image (left) flip it
                Matrix flip = new Matrix();
                flip.preScale(-1.0f, 1.0f);
                playerf = Bitmap.createBitmap(playerf, 0, 0, playerf.getWidth(), playerf.getHeight(), flip, true);
            }
            playerRight = true;
        }
        else if (playerRight) playerRight = false;

        // combine images
        float boardWidth = playerf.getWidth();
        if (boardf.getWidth() > boardWidth) boardWidth = boardf.getWidth();
        float boardHeight = playerf.getHeight() + boardf.getHeight()/2;
        // Example: a 100x120 character and a 140x40 board give a 141x141 canvas, with the board at
        // rows 101 to 141 and the character at rows 0 to 120.
        Bitmap combined = Bitmap.createBitmap((int)(boardWidth + 1), (int)(boardHeight + 1), playerf.getConfig());
        Canvas c = new Canvas(combined);
        // The board is drawn first, so the character is painted over the overlap; both are centred
        // horizontally by integer division.
        c.drawBitmap(boardf, null, new RectF((c.getWidth() - boardf.getWidth())/2, c.getHeight() - boardf.getHeight(), (c.getWidth() - boardf.getWidth())/2 + boardf.getWidth(), c.getHeight()), null);
        c.drawBitmap(playerf, null, new RectF((c.getWidth() - playerf.getWidth())/2, 0, (c.getWidth() - playerf.getWidth())/2 + playerf.getWidth(), playerf.getHeight()), null);
        return combined;
    }

    public void setGravestone() {
        dead = true;
        super.setImage(gravestone);
        // Reapplies the current top-left after the image swap, in the same order as the
        // constructor uses setRect after setImage.
        setRect(getRect().left, getRect().top);
    }

    public void startZooming(float zoomSpeed) {
        zooming = true;
        this.zoomSpeed = zoomSpeed;
    }

    /**
     * Returns the leg of a right triangle with hypotenuse speed and side dx, clamped below at 30%
     * of speed. For speed 10: dx 6 gives 8, dx 9.8 gives about 1.99, which becomes 3. The abs
     * keeps the root real when |dx| exceeds speed, and then dx 12 returns about 6.63.
     */
    public float getYSpeed() {
        if (zooming) {
            return zoomSpeed;
        }

        if (dx == 0) return speed;

        float speedy;

        speedy = (float)Math.sqrt(Math.abs(speed*speed - dx*dx));

        if (speedy > 0.3*speed && speedy <= speed) {
            return speedy;
        }
        else {
            return (float)(0.3*speed);
        }

    }

    public void increaseSpeed(float increase) {
        // Only checks before adding, so speed can end up to one increase above maxSpeed: at 99 of
        // 100, adding 5 gives 104.
        if (speed < maxSpeed) speed = speed + increase;
    }

    /**
     * Trims 15% of the image width from each side and keeps the band from 9/16 to 15/16 of the
     * rect height; a 200 wide sprite at x gets a box from x+30 to x+170.
     */
    private RectF makeRect() {
        float delta = (float)(getImage().getWidth()*0.3); //make collision rect smaller and adjust position
        float x1 = getX() + delta/2;
        float y1 = getY() + 9*getRect().height()/16f;
        float x2 = getX() + getRect().width() - delta/2;
        float y2 = getY() + 15*getRect().height()/16f;
        return new RectF(x1, y1, x2, y2);
    }

    /**
     * maxVelocity must be nonzero. Example: velocity at half of maxVelocity gives dx = speed/2 and
     * angle -40 at any speed. When |newDx| is 0.5 or less, dx is zeroed but the angle still uses
     * newDx, so small swipes tilt the board without moving it. Each call rebuilds the bitmap.
     */
    public void setDx(float velocity, int maxVelocity) {
        if (!dead) {
            float newDx = (velocity*speed)/maxVelocity;
            if (Math.abs(newDx) > 0.5) dx = newDx; else dx = 0;
            angle = -1 * (newDx * maxAngle) / speed;
            super.setImage(makePlayer());
        }
    }

    public void move(int screenWidth) {
        // With the angle formula in setDx, 25 degrees corresponds to a swipe of 0.3125 of
        // maxVelocity.
        if (Math.abs(angle) >= 25) {
            if (action == ACTION_NONE) {
                action = Player.ACTION_TURN;
            }
        } else if (action != ACTION_NONE) {
            action = ACTION_NONE;
        }
        float newX = getX() + dx;
        // Wraps only once the sprite is fully off one side. With screenWidth 1080, width 100 and x
        // -95, a step of -10 gives -105, and -5 < 0 moves the sprite to 975.
        if (newX + getRect().width() < 0) {
            super.setX(newX + screenWidth);
            // The exit and entry edge points at the current height let the trail cross the screen
            // instead of drawing a line across it.
            path.add(new PointF(0, getCollisionRect().centerY()));
            path.add(new PointF(screenWidth, getCollisionRect().centerY()));
        }
        else if (newX > screenWidth) {
            super.setX(newX - screenWidth);
            path.add(new PointF(screenWidth, getCollisionRect().centerY()));
            path.add(new PointF(0, getCollisionRect().centerY()));
        }
        else super.setX(newX);
        // Refreshed after the x change so updatePath and collisions see the new position.
        setCollisionRect(makeRect());
        setRect(getRect().left, getRect().top);
    }

    public void updatePath() {
        // Adding then removing keeps the point count the same; the oldest point is the one
        // dropped.
        path.add(new PointF(getCollisionRect().centerX(), getCollisionRect().centerY()));
        path.remove();
    }

    /**
     * Shifts every trail point vertically in place, so copies returned by getPath earlier also
     * move.
     */
    public void movePath(float y) {
        for (PointF point : path) {
            point.offset(0, y);
        }
    }

    public ArrayList<PointF> getPath() {
        // The list is new but holds the same PointF objects as the queue.
        return new ArrayList<PointF>(path);
    }

    public int getAction() {
        return action;
    }

}

/*
 * Holds one score entry with its name, game mode, timestamp and whether it belongs to the player.
 * The placeholder name "FA_SS_NONAME" is shown as "No Name", and getDisplayName shortens long
 * names for display. The two constructors differ only in the type of the last argument, an int
 * game mode or a long timestamp, so overload choice decides which one runs.
 */
package com.zalmeno.speedysnowboarding;

public class Score {
    private String name;
    private long timestamp;
    private int score;
    private int isPlayer;
    private int gameMode;

    // New score
    public Score(int score, String name, int isPlayer, int gameMode) {
        // A new score keeps the caller's isPlayer flag and has timestamp 0, since it has not been
        // stamped yet.
        this.isPlayer = isPlayer;
        this.score = score;
        this.gameMode = gameMode;
        timestamp = 0;

        // name.equals is called on the argument, so a null name throws NullPointerException.
        if(name.equals("FA_SS_NONAME")) {
            this.name = "No Name";
        } else {
            this.name = name;
        }
    }

    // From data
    public Score(int score, String name, int gameMode, long timestamp) {
        // Scores built from data are never marked as the player's, and the stored timestamp is
        // kept.
        this.isPlayer = 0;
        this.score = score;
        this.gameMode = gameMode;
        this.timestamp = timestamp;

        if(name.equals("FA_SS_NONAME")) {
            this.name = "No Name";
        } else {
            this.name = name;
        }
    }
    public boolean isPlayerScore() {
        // Only the value 1 counts as the player's score; any other int means it is not.
        return isPlayer == 1;
    }

    public int getIsPlayer() {
        return isPlayer;
    }

    public int getScore() {
        return score;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        // Names longer than 18 characters become the first 17 plus "..". A 20-character name
        // therefore shows as 19 characters.
        if(this.name.length() > 18) {
            return name.substring(0, 17) + "..";
        } else {
            return this.name;
        }
    }

    public int getGameMode() { return this.gameMode; }

    public long getTimestamp() { return timestamp; }
}

/*
 * Persists per-game-mode score statistics and two score lists in private JSON files through
 * FileLoading. The stats file holds the high score, score total and game count for the normal and
 * bear modes under separate keys. Each setter loads the whole object through getHSStats, changes
 * its own keys and writes everything back, so the other mode's keys are kept. The queue file holds
 * scores set aside for later and is removed each time it is loaded. The cache file holds one score
 * list per game mode. JSON errors are swallowed, so reads fall back to 0, null slots or empty
 * lists.
 */
package com.zalmeno.speedysnowboarding;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreStats {
    private static final String highScoreStats_filename = "speedysnowboarding_highscore_stats";
    private static final String highScoreQueue_filename = "speedysnowboarding_highscore_queue";
    private static final String highScoreCache_filename = "speedysnowboarding_highscore_cache";
    private static final String KEY_HS_NORMAL = "highScore";
    private static final String KEY_TOTAL_SUM_NORMAL = "totalSum";
    private static final String KEY_TOTAL_AMOUNT_NORMAL = "totalAmount";
    private static final String KEY_HS_BEAR = "highScore_bear";
    private static final String KEY_TOTAL_SUM_BEAR = "totalSum_bear";
    private static final String KEY_TOTAL_AMOUNT_BEAR = "totalAmount_bear";

    /**
     * Never returns null: a missing or unparseable file gives an empty object, so callers start
     * from no keys.
     */
    private static JSONObject getHSStats(Context con) {
        JSONObject hsStats = FileLoading.loadJSON(con, highScoreStats_filename);
        if (hsStats != null) {
            return hsStats;
        }
        return new JSONObject();
    }

    /**
     * Returns the stored high score for the mode, or 0 when none is found or the mode is neither
     * bear nor normal.
     */
    public static int getHighScore(Context con, int gamemode) {
        JSONObject hsStats = getHSStats(con);
        try {
            if (gamemode == SSSettings.GAME_MODE_BEAR && hsStats.has(KEY_HS_BEAR)) {
                return hsStats.getInt(KEY_HS_BEAR);
            } else if (gamemode == SSSettings.GAME_MODE_NORMAL && hsStats.has(KEY_HS_NORMAL)) {
                return hsStats.getInt(KEY_HS_NORMAL);
            } else if (gamemode == SSSettings.GAME_MODE_NORMAL && !SSSettings.isVirgin(con)) {
                try (FileInputStream fis = con.openFileInput("speedysnowboarding_highscore")) {
                    InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(isr); // Easier to read

                    // An empty or non-numeric line throws NumberFormatException and counts as no
                    // high score.
                    Integer highscore = Integer.parseInt(bufferedReader.readLine());
                    // Copying the parsed score into the stats file means later calls find the JSON
                    // key and skip the old file.
                    setHighScore(con, highscore, gamemode);
                    return highscore;
                } catch (IOException | NumberFormatException ignored) {
                }
            }
        } catch (JSONException ignored) {
        }
        return 0;
    }

    /**
     * Any mode other than bear writes the normal key. The value replaces the previous one without
     * comparison, so the caller decides whether a score is a new best.
     */
    public static void setHighScore(Context con, int score, int gamemode) {
        JSONObject hsStats = getHSStats(con);
        try {
            if (gamemode == SSSettings.GAME_MODE_BEAR) {
                hsStats.put(KEY_HS_BEAR, score);
            } else {
                hsStats.put(KEY_HS_NORMAL, score);
            }

        } catch (JSONException ignored) {
        }
        FileLoading.saveJSON(con, highScoreStats_filename, hsStats);
    }

    /**
     * Stored sum divided by stored count: sum 450 over 3 games gives 150.0. With no games recorded
     * it returns 0 instead of dividing by zero.
     */
    public static double getAverageScore(Context con, int gamemode) {
        JSONObject hsStats = getHSStats(con);
        String keySum;
        String keyAmount;
        if (gamemode == SSSettings.GAME_MODE_BEAR) {
            keySum = KEY_TOTAL_SUM_BEAR;
            keyAmount = KEY_TOTAL_AMOUNT_BEAR;
        } else {
            keySum = KEY_TOTAL_SUM_NORMAL;
            keyAmount = KEY_TOTAL_AMOUNT_NORMAL;
        }
        try {
            int sum = hsStats.has(keySum) ? hsStats.getInt(keySum) : 0;
            int amount = hsStats.has(keyAmount) ? hsStats.getInt(keyAmount) : 0;

            if (amount > 0) {
                return (double) sum / (double) amount;
            } else {
                return 0;
            }
        } catch (JSONException ignored) {
        }
        return 0;
    }

    /**
     * Records one game. With sum 450 and count 3, a score of 90 stores 540 and 4, so the average
     * becomes 135.0. Missing keys count as 0, so the first call stores the score and 1.
     */
    public static void addScoreToAverage(Context con, int score, int gamemode) {
        JSONObject hsStats = getHSStats(con);
        String keySum;
        String keyAmount;
        if (gamemode == SSSettings.GAME_MODE_BEAR) {
            keySum = KEY_TOTAL_SUM_BEAR;
            keyAmount = KEY_TOTAL_AMOUNT_BEAR;
        } else {
            keySum = KEY_TOTAL_SUM_NORMAL;
            keyAmount = KEY_TOTAL_AMOUNT_NORMAL;
        }
        try {
            int sum = hsStats.has(keySum) ? hsStats.getInt(keySum) : 0;
            hsStats.put(keySum, sum+score);

            int amount = hsStats.has(keyAmount) ? hsStats.getInt(keyAmount) : 0;
            hsStats.put(keyAmount, amount+1);
        } catch (JSONException ignored) {
        }
        FileLoading.saveJSON(con, highScoreStats_filename, hsStats);
    }

    /**
     * Overwrites both sum and count for the mode, replacing whatever addScoreToAverage had built
     * up.
     */
    public static void setAverageInfo(Context con, int sum, int amount, int gamemode) {
        JSONObject hsStats = getHSStats(con);
        String keySum;
        String keyAmount;
        if (gamemode == SSSettings.GAME_MODE_BEAR) {
            keySum = KEY_TOTAL_SUM_BEAR;
            keyAmount = KEY_TOTAL_AMOUNT_BEAR;
        } else {
            keySum = KEY_TOTAL_SUM_NORMAL;
            keyAmount = KEY_TOTAL_AMOUNT_NORMAL;
        }
        try {
            hsStats.put(keySum, sum);
            hsStats.put(keyAmount, amount);
        } catch (JSONException ignored) {
        }
        FileLoading.saveJSON(con, highScoreStats_filename, hsStats);

    }

    /**
     * Reads the queued scores and then removes the queue file, so scores not written back with
     * saveHighscoreQueue are gone from storage.
     */
    public static ArrayList<Score> loadHighscoreQueue(Context con) {
        ArrayList<Score> scores = new ArrayList<>();
        JSONObject json = FileLoading.loadJSON(con, highScoreQueue_filename);
        if (json != null) {
            try {
                JSONArray jsonScores = json.getJSONArray("scores");
                for (int i = 0; i < jsonScores.length(); i++) {
                    JSONObject jsonScore = jsonScores.getJSONObject(i);
                    // Entries lacking any of the three fields are skipped. A JSON type error ends
                    // the loop but keeps the scores read before it.
                    if (jsonScore != null && jsonScore.has("score") && jsonScore.has("timestamp") && jsonScore.has("gamemode")) {
                        int score = jsonScore.getInt("score");
                        long timestamp = jsonScore.getLong("timestamp");
                        int gamemode = jsonScore.getInt("gamemode");
                        // The queue stores no name, so each score takes the player name current at
                        // load time.
                        scores.add(new Score(score, SSSettings.playerName(con), gamemode, timestamp));
                    }
                }
            } catch (JSONException ignored) {
            }
            con.deleteFile("speedysnowboarding_highscore_quene");
        }
        // Runs even when the file could not be parsed, so an unreadable queue is discarded too.
        if (FileLoading.fileExists(con, highScoreQueue_filename)) {
            FileLoading.deleteFile(con, highScoreQueue_filename);
        }
        return scores;
    }

    public static void saveHighscoreQueue(Context con, ArrayList<Score> scores) {
        // An empty list writes nothing and leaves any existing queue file as it is.
        if (scores.size() > 0) {
            JSONObject json = new JSONObject();
            try {
                JSONArray jsonScores = new JSONArray();
                for (Score score : scores) {
                    JSONObject jsonScore = new JSONObject();
                    jsonScore.put("score", score.getScore());
                    jsonScore.put("timestamp", score.getTimestamp());
                    jsonScore.put("gamemode", score.getGameMode());
                    jsonScores.put(jsonScore);
                }
                json.put("scores", jsonScores);
            } catch (JSONException ignored) {
            }

            // Written directly rather than through FileLoading.saveJSON; MODE_PRIVATE replaces the
            // previous queue.
            try (FileOutputStream fos = con.openFileOutput(highScoreQueue_filename, Context.MODE_PRIVATE)) {
                String toBeSaved = json.toString();
                fos.write(toBeSaved.getBytes()); // Write to file as bytes
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns exactly size slots for the mode. Slots past the stored entries, or whose entry lacks
     * a field, stay null, and stored entries beyond size are ignored.
     */
    public static Score[] loadHighscoreCache(Context con, int size, int gamemode) {
        Score[] list = new Score[size];
        JSONObject json = FileLoading.loadJSON(con, highScoreCache_filename);
        if (json != null) {
            // Each mode's list sits under the mode number turned into a string key.
            if (json.has(String.valueOf(gamemode))) {
                try {
                    JSONArray scores = json.getJSONArray(String.valueOf(gamemode));
                    for (int i = 0; i < scores.length(); i++) {
                        if (i < list.length) {
                            JSONObject score = scores.getJSONObject(i);
                            if (score.has("score") && score.has("name") && score.has("isPlayer")) {
                                list[i] = new Score(score.getInt("score"), score.getString("name"), score.getInt("isPlayer"), gamemode);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        return list;
    }

    public static void saveHighscoreCache(Context con, Score[] scores, int gamemode) {
        // The existing file is loaded first so that the lists of other modes survive this write.
        JSONObject json = FileLoading.loadJSON(con, highScoreCache_filename);
        if (json == null) {
            json = new JSONObject();
        }
        try {
            JSONArray jsonScores = new JSONArray();
            for (int i = 0; i < scores.length; i++) {
                Score score = scores[i];
                // Null slots are dropped, so the stored list is compacted: [A, null, B] is saved
                // as [A, B] and loads back with B at index 1.
                if (score != null) {
                    JSONObject jsonScore = new JSONObject();
                    jsonScore.put("score", score.getScore());
                    jsonScore.put("isPlayer", score.getIsPlayer());
                    jsonScore.put("name", score.getName());
                    jsonScores.put(jsonScore);
                }
            }
            json.put(String.valueOf(gamemode), jsonScores);
        } catch (JSONException ignored) {
        }
        FileLoading.saveJSON(con, highScoreCache_filename, json);
    }
}

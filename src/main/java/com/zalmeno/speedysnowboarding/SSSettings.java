/*
 * Settings screen plus a static store for the game's saved preferences and progress, all kept as
 * one JSON object in a private file. Every static getter reloads that object through getSettings
 * and reads one key. Every setter reloads it, changes one key and writes the whole object back, so
 * the file is the only shared state and nothing is cached between calls. Values are stored as
 * strings, or as integer arrays for unlocks, and parsed on read, with a default when a key is
 * absent. onCreate fills the widgets from these getters and wires listeners that write through the
 * setters, and leaving the screen by back, the up arrow or the menu button saves the typed name.
 */
package com.zalmeno.speedysnowboarding;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSSettings extends AppCompatActivity {

    /**
     * Name of the private file that getSettings and saveSetting use through FileLoading, and that
     * updateSettingArray writes directly.
     */
    private static final String filename_settings = "speedysnowboarding_settings";
    private static final String developerURL = "https://apps.example/developerlink/";
    private static final String privacyURL = "https://apps.example/android/speedysnowboarding/privacy/";
    private static final String highscoreURL = "https://apps.example/android/speedysnowboarding/highscores/";
    private static final String serverURL = "https://scores.example";
    private static final String SENSITIVITY_KEY = "sensitivity";
    private static final String SOUND_KEY = "sound";
    private static final String GAME_MODE_KEY = "gamemode";
    private static final String ACCELEROMETER_MODE_KEY = "accelerometer_mode";
    private static final String NAME_KEY = "name";
    private static final String COIN_KEY = "coins";
    private static final String UID_KEY = "uid";
    private static final String UNLOCKED_CHARACTER_KEY = "unlocked_characters";
    private static final String UNLOCKED_BOARD_KEY = "unlocked_boards";
    private static final String VIRGIN_KEY = "virgin";
    private static final String SERVER_KEY = "server";
    /**
     * Values stored under GAME_MODE_KEY; getGameMode falls back to GAME_MODE_NORMAL when the key
     * is unset.
     */
    protected static final int GAME_MODE_NORMAL = 1;
    protected static final int GAME_MODE_BEAR = 2;
    /**
     * Values stored under ACCELEROMETER_MODE_KEY; updateAccelerometerModeButtons treats any value
     * other than ACCELEROMETER_X as ACCELEROMETER_Y.
     */
    protected static final int ACCELEROMETER_X = 0;
    protected static final int ACCELEROMETER_Y = 1;


    private EditText nameTextEdit;
    /**
     * Layout that takes focus instead of the name field, both at start and after the field's
     * editor action.
     */
    private LinearLayout focusLayout;
    /**
     * Application context, set in onCreate and passed to every static load and save call the
     * listeners make.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout
        setContentView(R.layout.activity_settings);
        // Show a back arrow in the top left corner
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Get the context
        context = getApplicationContext();

        // Setup the touch layout
        focusLayout = (LinearLayout) findViewById(R.id.layout_linear_settings_focus);
        // Giving focus to the plain layout first means the name field does not start focused.
        focusLayout.requestFocus();

        // Setup the text input
        nameTextEdit = (EditText) findViewById(R.id.editText_settings_name);
        // playerName returns "" when no name is stored, so an unset name leaves the field on its
        // empty default.
        if(!playerName(context).equals("")) {
            nameTextEdit.setText(playerName(context));
        }
        // Fires when the keyboard's action key is pressed: saves the name with bonus enabled,
        // toggles the soft keyboard and moves focus back to the layout.
        nameTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                getAndSaveName(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0,0);
                focusLayout.requestFocus();
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs after the save.
                return false;
            }
        });

        // Setup the switch
        SwitchCompatFix switchAuto = (SwitchCompatFix) findViewById(R.id.switch_settings_sound);
        switchAuto.setShowText(true);
        // soundEnabled is true unless the stored value is exactly "n", so a fresh install shows
        // the switch on.
        if(soundEnabled(context)) {
            switchAuto.setChecked(true);
        } else {
            switchAuto.setChecked(false);
        }
        switchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the sound switch registers this listener; the id check saves "y" or "n" under
            // SOUND_KEY for it alone.
            switch (buttonView.getId()) {
                case R.id.switch_settings_sound:
                    if (isChecked) {
                        saveSetting(context, SOUND_KEY, "y");
                    } else {
                        saveSetting(context, SOUND_KEY, "n");
                    }
                    break;
            }
            }
        });

        // Setup sensitivity bar
        SeekBar sensitivityBar = (SeekBar) findViewById(R.id.seekBar_settings_sensitivty);
        // The bar shows 10 minus the stored sensitivity: 8 - (s - 2) = 10 - s. With the default 6
        // the thumb sits at 4, and onStopTrackingTouch reverses it, so progress 4 saves "6".
        sensitivityBar.setProgress(8 - (getSensitivity(this) - 2));
        sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving only when the drag ends writes the file once per adjustment rather than
                // on every progress step.
                saveSetting(context, SENSITIVITY_KEY, String.valueOf(10 - seekBar.getProgress()));
            }
        });

        // Setup the game mode
        updateGameModeButtons();

        // Setup the accelerometer mode
        updateAccelerometerModeButtons();
    }



    // Save the name if back button is pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The name is saved with bonus false, so leaving the screen never grants the coin bonus.
        getAndSaveName(false);
    }

    // Save name if back button is pressed on the bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the up arrow enabled in onCreate; other items go straight to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            getAndSaveName(false);
        }

        return super.onOptionsItemSelected(item);
    }

    // Goto highscores on click
    public void onGotoHSClick(View v) {
        gotoURL(highscoreURL);
    }

    // Goto privacy on click
    public void onGotoPrivacyClick(View v) {
        gotoURL(privacyURL);
    }

    // Goto developer button
    public void onGotoDeveloperClick(View v) {
        gotoURL(developerURL);
    }

    // Open a URL
    private void gotoURL(String urlString) {
        // An ACTION_VIEW intent with the BROWSABLE category hands the URL to whatever app can open
        // web links.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(urlString));
        startActivity(intent);
    }

    // Load settings
    private static JSONObject getSettings(Context context) {
        JSONObject settings = FileLoading.loadJSON(context, filename_settings);

        // Check if there are any settings
        if(settings == null) {
            // A missing or unreadable file becomes an empty object, so getSettings never returns
            // null and every caller can read or add keys on first run.
            settings = new JSONObject();
        }

        // Return the settings
        return settings;
    }

    /**
     * Returns the key's value as a string, or null when the key is absent or the read throws;
     * callers use null to choose their default.
     */
    private static String getSetting(Context context, String key) {
        JSONObject settings = getSettings(context);
        String returnValue = null;
        if(settings != null) {
            try {
                if(settings.has(key)) {
                    returnValue = settings.getString(key);
                }
            } catch (JSONException ignored) {}
        }
        return returnValue;
    }

    // Gets an entire array from the settings
    private static JSONArray getSettingArray(Context context, String key) {
        // Like getSetting but for array values; a key holding a non-array makes getJSONArray
        // throw, which yields null.
        JSONObject settings = getSettings(context);
        JSONArray returnValue = null;
        if(settings != null) {
            try {
                if(settings.has(key)) {
                    returnValue = settings.getJSONArray(key);
                }
            } catch (JSONException ignored) {}
        }
        return returnValue;
    }

    // Save a setting
    private static void saveSetting(Context context, String key, String value) {
        // Get current settings
        JSONObject settings = getSettings(context);

        // Read-modify-write: the freshly loaded object gets one key replaced and the whole object
        // is saved, keeping every other key as it is on disk.
        if(settings != null) {
            try {
                settings.put(key, value);
            } catch (JSONException ignored) {}
        }

        // Save the settings
        if(settings != null) {
            FileLoading.saveJSON(context, filename_settings, settings);
        }
    }

    // Update an array in the settings
    private static void updateSettingArray(Context context, String key, int newValue) {
        // Get current settings
        JSONObject settings = getSettings(context);

        // Appends newValue to the array under key, creating the array when the key is absent.
        // Appending does not check for duplicates, so unlocking the same id twice stores it twice.
        if(settings != null) {
            try {
                // Get the array
                JSONArray jsonArray;

                // If current not set, new array
                if(settings.has(key)) {
                    // If the key holds something other than an array this throws, the catch skips
                    // the put, and the file is rewritten unchanged.
                    jsonArray = settings.getJSONArray(key);
                } else {
                    jsonArray = new JSONArray();
                }

                // Append
                if(jsonArray != null) {
                        jsonArray.put(newValue);
                }
                settings.put(key, jsonArray);
            } catch (JSONException ignored) {}
        }

        // Save the settings
        if(settings != null) {
            // Writes the object's string form straight to the settings file in private mode,
            // replacing its contents; an IOException leaves the file as the write left it.
            try (FileOutputStream outputStream = context.openFileOutput(filename_settings, Context.MODE_PRIVATE)) {
                outputStream.write(settings.toString().getBytes());
            } catch (IOException ignored) {}
        }
    }

    // Get the gamemode
    public static int getGameMode(Context context) {
        String gamemode = getSetting(context, GAME_MODE_KEY);
        if(gamemode != null) {
            // The stored value is the decimal string written by setGameMode, e.g. "2" for
            // GAME_MODE_BEAR.
            return Integer.parseInt(gamemode);
        } else {
            return GAME_MODE_NORMAL;
        }
    }

    // Set the gamemode
    public static void setGameMode(Context context, int gameMode) {
        saveSetting(context, GAME_MODE_KEY, String.valueOf(gameMode));
    }

    // Get accelerometer mode
    public static int getAccelerometerMode(Context context) {
        // Absent key means ACCELEROMETER_X; otherwise the saved decimal string is parsed back to
        // the mode value.
        String mode = getSetting(context, ACCELEROMETER_MODE_KEY);
        if(mode != null) {
            return Integer.parseInt(mode);
        } else {
            return ACCELEROMETER_X;
        }
    }

    // Set accelerometer mode
    public static void setAccelerometerMode(Context context, int accelerometerMode) {
        saveSetting(context, ACCELEROMETER_MODE_KEY, String.valueOf(accelerometerMode));
    }

    // True if sound enabled
    public static boolean soundEnabled(Context context) {
        // Unset and any value other than "n" both count as enabled; only the switch's "n" turns
        // sound off.
        String soundEnabled = getSetting(context, SOUND_KEY);
        if(soundEnabled == null) {
            return true;
        } else if(soundEnabled.equals("n")) {
            return false;
        } else {
            return true;
        }
    }

    // Gets the amount of coins the player has
    public static int playerCoinAmount(Context context) {
        // Get the value
        String coins = getSetting(context, COIN_KEY);

        // Check if the value has been set or not
        if(coins == null || coins.equals("")) {
            // Unset, empty or non-numeric coin values all read as 0.
            return 0;
        } else {
            try{
                return Integer.parseInt(coins);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    // Adds coins to the player
    public static void addCoins(Context context, int coinsAdded) {
        // Get the amount of coins
        int coins = playerCoinAmount(context);

        // Add coins
        coins += coinsAdded;

        // Save the amount
        saveSetting(context, COIN_KEY, String.valueOf(coins));
    }

    // Remove coins
    public static void removeCoins(Context context, int amount) {
        // Get the amount of coins
        int coins = playerCoinAmount(context);

        // Remove
        coins -= amount;

        // Save or save 0
        if(coins >= 0) {
            // The balance is clamped at zero: 100 coins minus 150 gives -50, so "0" is saved.
            saveSetting(context, COIN_KEY, String.valueOf(coins));
        } else {
            saveSetting(context, COIN_KEY, String.valueOf(0));
        }
    }

    // Get the name of the player
    public static String playerName(Context context) {
        // Returns "" rather than null, so callers can call equals on the result directly.
        String name = getSetting(context, NAME_KEY);
        if(name != null) {
            return name;
        } else {
            return "";
        }
    }

    // Set the name of the player
    public static void setName(Context context, String name) {
        saveSetting(context, NAME_KEY, name);
    }

    // Is the player a virgin?
    public static boolean isVirgin(Context context) {
        String isVirgin = getSetting(context, VIRGIN_KEY);

        // True unless lostVirginity has stored "n"; unset and any other value both return true.
        if(isVirgin == null) {
            return true;
        } else if(!isVirgin.equals("n")) {
            return true;
        } else {
            return false;
        }
    }

    // Get a unique UID
    public static String getUID(Context context) {
        // On the first call the UID is generated and saved, so later calls return the same string
        // until setUID replaces it.
        String uid = getSetting(context, UID_KEY);
        if(uid == null) {
            uid = generateUUID(context);
        }
        return uid;
    }

    // Generate and save a uuid
    private static String generateUUID(Context context) {
        // Generate a uuid
        UUID uid = UUID.randomUUID();
        // Save the key
        saveSetting(context, UID_KEY, uid.toString());
        // Return the uid
        return uid.toString();
    }

    // Save the uuid
    public static void setUID(Context context, String uid) {
        // Save the key
        saveSetting(context, UID_KEY, uid);
    }

    // Get the score server's address
    public static String getServer(Context context) {
        String server = getSetting(context, SERVER_KEY);
        if(server != null) {
            return server;
        } else {
            return serverURL;
        }
    }

    // Set the score server's address
    public static void setServer(Context context, String server) {
        saveSetting(context, SERVER_KEY, server);
    }

    // Get sensitivity
    public static int getSensitivity(Context context) {
        String sensitivity = getSetting(context, SENSITIVITY_KEY);
        if(sensitivity != null) {
            try {
                return Integer.parseInt(sensitivity);
            } catch (NumberFormatException e) {
                // A stored value that does not parse falls back to 6, the same default as an unset
                // key.
                return 6;
            }
        } else {
            return 6;
        }
    }

    // Remove virginity...
    public static void lostVirginity(Context context) {
        // After this, isVirgin returns false for good, because nothing in this class stores
        // another value under VIRGIN_KEY.
        saveSetting(context, VIRGIN_KEY, "n");
    }

    // Unlock character
    public static void addUnlockedCharacter(Context context, int unlockedCharacter) {
        // Appends through updateSettingArray, so unlocks accumulate in the file as an integer
        // array.
        updateSettingArray(context, UNLOCKED_CHARACTER_KEY, unlockedCharacter);
    }

    // Gets the unlocked characters
    public static ArrayList<Integer> getUnlockedCharacters(Context context) {
        // Create array
        ArrayList<Integer> unlockedCharacters = new ArrayList<>();

        // Get the array
        JSONArray characters = getSettingArray(context, UNLOCKED_CHARACTER_KEY);

        // Entries that fail getInt are skipped, and duplicates stored by updateSettingArray appear
        // more than once in the result.
        if(characters != null) {
            for(int i = 0; i < characters.length(); i++) {
                try {
                    unlockedCharacters.add(characters.getInt(i));
                } catch (JSONException ignored) {}
            }
        }

        // Check if the first penguin is included
        if(!unlockedCharacters.contains(Player.PLAYER_PENGUIN_1.getId())) {
            // PLAYER_PENGUIN_1 is always in the returned list even if it was never saved, so the
            // list is never empty.
            unlockedCharacters.add(Player.PLAYER_PENGUIN_1.getId());
        }

        // Return
        return unlockedCharacters;
    }

    // Unlock board
    public static void addUnlockedBoard(Context context, int unlockedBoard) {
        // Stored the same way as characters, under UNLOCKED_BOARD_KEY.
        updateSettingArray(context, UNLOCKED_BOARD_KEY, unlockedBoard);
    }

    // Gets the unlocked boards
    public static ArrayList<Integer> getUnlockedBoards(Context context) {
        // Create array
        ArrayList<Integer> unlockedBoards = new ArrayList<>();

        // Get the array
        JSONArray boards = getSettingArray(context, UNLOCKED_BOARD_KEY);

        if(boards != null) {
            for(int i = 0; i < boards.length(); i++) {
                try {
                    unlockedBoards.add(boards.getInt(i));
                } catch (JSONException ignored) {}
            }
        }

        // Check if the first board is included
        if(!unlockedBoards.contains(Player.BOARD_FA_1.getId())) {
            // BOARD_FA_1 is always included, so the returned list has at least one board.
            unlockedBoards.add(Player.BOARD_FA_1.getId());
        }

        // Return
        return unlockedBoards;
    }


    //////////////////////////////////////////////
    ///////         Modes buttons          ///////
    //////////////////////////////////////////////
    private void updateGameModeButtons() {
        // Re-saving the mode that was read normalises the file: a stored value like 5 is not BEAR,
        // so it is rewritten as GAME_MODE_NORMAL and the normal toggle is checked.
        if(getGameMode(context) == GAME_MODE_BEAR) {
            setGameMode(context, GAME_MODE_BEAR);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_gamemode_bears)).setChecked(true);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_gamemode_normal)).setChecked(false);
        } else {
            setGameMode(context, GAME_MODE_NORMAL);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_gamemode_bears)).setChecked(false);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_gamemode_normal)).setChecked(true);
        }
    }

    /**
     * Click handler for both game-mode toggles; any view other than the bears toggle selects
     * normal mode.
     */
    public void gameModeButtonsPressed(View v) {
        if(v.getId() == R.id.toggleButton_settings_gamemode_bears) {
            setGameMode(context, GAME_MODE_BEAR);
        } else {
            setGameMode(context, GAME_MODE_NORMAL);
        }

        // Resetting both toggles from the saved mode keeps exactly one checked, even when the user
        // taps the toggle that was already on and the click unchecked it.
        updateGameModeButtons();
    }

    private void updateAccelerometerModeButtons() {
        // Any stored value other than ACCELEROMETER_X is saved back as ACCELEROMETER_Y, so exactly
        // one toggle is checked.
        if(getAccelerometerMode(context) == ACCELEROMETER_X) {
            setAccelerometerMode(context, ACCELEROMETER_X);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_accelerometer_x)).setChecked(true);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_accelerometer_y)).setChecked(false);
        } else {
            setAccelerometerMode(context, ACCELEROMETER_Y);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_accelerometer_x)).setChecked(false);
            ((ToggleButton) findViewById(R.id.toggleButton_settings_accelerometer_y)).setChecked(true);
        }
    }

    /**
     * Click handler for both accelerometer toggles; any view other than the x toggle selects
     * ACCELEROMETER_Y.
     */
    public void accelerometerModeButtonsPressed(View v) {
        if(v.getId() == R.id.toggleButton_settings_accelerometer_x) {
            setAccelerometerMode(context, ACCELEROMETER_X);
        } else {
            setAccelerometerMode(context, ACCELEROMETER_Y);
        }

        updateAccelerometerModeButtons();
    }


    //////////////////////////////////////////////
    ///////             Name               ///////
    //////////////////////////////////////////////
    // Get name from the the editText
    private void getAndSaveName(boolean bonus) {
        // Get the name
        String name = nameTextEdit.getText().toString();

        // Check if they are cheating
        switch (name) {
            // This exact name adds 250 coins when saved from the keyboard action (bonus true) and
            // is never stored as the player name, so the previous name is kept.
            case "FA_SS_COINS":
                if(bonus) {
                    addCoins(context, 250);
                }
                break;
            default:
                // Any other text is stored as typed, including an empty string.
                setName(context, name);
                break;
        }

    }


    // Back to menu pressed
    public void onBackToMenuPressed(View v) {
        getAndSaveName(false);

        // The name is saved before finish, so it is written even though this path skips
        // onBackPressed.
        finish();
    }


}

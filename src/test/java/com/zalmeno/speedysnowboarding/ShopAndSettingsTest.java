/*
 * Robolectric tests that drive the shop (SSCharacter) and the settings screen (SSSettings) through
 * their views, dialogs, toasts and menu items. Each test then checks what was stored: coins,
 * unlocked items, the equipped character and board, the name, sound, sensitivity, game mode, tilt
 * axis, and the browser links started. Each helper builds its activity with setup(), so it is
 * created, started and resumed with its lists filled before a test touches it.
 */
package com.zalmeno.speedysnowboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopAndSettingsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private SSCharacter shop() {
        return Robolectric.buildActivity(SSCharacter.class).setup().get();
    }

    /**
     * Shop items carry their item's getId() as view id. The lookup stays inside one list's
     * LinearLayout, so a character and a board with the same id never clash.
     */
    private static View item(SSCharacter shop, int list, int id) {
        return ((LinearLayout) shop.findViewById(list)).findViewById(id);
    }

    private static String coins(SSCharacter shop) {
        return ((TextView) shop.findViewById(R.id.textView_character_coin_amount)).getText().toString();
    }

    @Test
    public void shopListsEverythingAndEquipsAnUnlockedItem() {
        // The bear is unlocked beforehand, so clicking it equips it with no purchase dialog, and
        // the board stays the default.
        SSSettings.addUnlockedCharacter(context, Player.PLAYER_BEAR_1.getId());
        SSCharacter shop = shop();
        assertEquals(Player.characters.length, ((LinearLayout) shop.findViewById(R.id.layout_linear_character_display)).getChildCount());
        assertEquals(Player.boards.length, ((LinearLayout) shop.findViewById(R.id.layout_linear_board_display)).getChildCount());

        item(shop, R.id.layout_linear_character_display, Player.PLAYER_BEAR_1.getId()).performClick();
        assertEquals(Player.PLAYER_BEAR_1, Player.getPlayerCharacter(context));
        assertEquals(Player.BOARD_FA_1, Player.getPlayerBoard(context));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void buyingWithEnoughCoinsTakesThePriceUnlocksAndEquips() {
        SSSettings.addCoins(context, 100);
        SSCharacter shop = shop();
        item(shop, R.id.layout_linear_board_display, Player.BOARD_CANDYCANE_1.getId()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the dialog's click handling, which the dialog passes through the main
        // looper, before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, SSSettings.playerCoinAmount(context));
        assertFalse(SSSettings.getUnlockedBoards(context).contains(Player.BOARD_CANDYCANE_1.getId()));

        item(shop, R.id.layout_linear_board_display, Player.BOARD_CANDYCANE_1.getId()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, SSSettings.playerCoinAmount(context));
        // The coin label must follow the purchase without the shop being rebuilt.
        assertEquals("40", coins(shop));
        assertTrue(SSSettings.getUnlockedBoards(context).contains(Player.BOARD_CANDYCANE_1.getId()));
        assertEquals(Player.BOARD_CANDYCANE_1, Player.getPlayerBoard(context));
    }

    @Test
    public void tooFewCoinsShowsAToastAndBuysNothing() {
        // 49 coins are too few for the bear. The shop shows a toast, opens no dialog, and leaves
        // the character and the coin label unchanged.
        SSSettings.addCoins(context, 49);
        SSCharacter shop = shop();
        item(shop, R.id.layout_linear_character_display, Player.PLAYER_BEAR_1.getId()).performClick();
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Player.PLAYER_PENGUIN_1, Player.getPlayerCharacter(context));
        assertEquals("49", coins(shop));
    }

    @Test
    public void shopBackButtonAndUpArrowReturnToTheMenu() {
        // Back finishes the shop.
        SSCharacter shop = shop();
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
        // Robolectric's navigateUpTo does not finish; the up arrow is handled and aims at the menu.
        shop = shop();
        assertTrue(shop.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(SpeedySnowboarding.class.getName(), NavUtils.getParentActivityName(shop));
    }

    private SSSettings settings() {
        return Robolectric.buildActivity(SSSettings.class).setup().get();
    }

    /**
     * Only sets the text and fires no editor action, so each test chooses which event saves the
     * name.
     */
    private static void type(SSSettings settings, String name) {
        ((EditText) settings.findViewById(R.id.editText_settings_name)).setText(name);
    }

    @Test
    public void nameIsSavedOnKeyboardActionAndTheCoinWordGivesCoins() {
        SSSettings settings = settings();
        EditText name = settings.findViewById(R.id.editText_settings_name);
        type(settings, "Ida");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ida", SSSettings.playerName(context));

        type(settings, "FA_SS_COINS");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(250, SSSettings.playerCoinAmount(context));
        assertEquals("Ida", SSSettings.playerName(context));
    }

    @Test
    public void nameIsSavedOnBackUpArrowAndMenuButtonWithoutCoins() {
        // Leaving by back with the coin word typed gives no coins. The up arrow saves "Jo", and a
        // fresh settings screen shows it. onBackToMenuPressed(null) saves "Kim" and finishes.
        SSSettings settings = settings();
        type(settings, "FA_SS_COINS");
        settings.onBackPressed();
        assertEquals(0, SSSettings.playerCoinAmount(context));

        settings = settings();
        type(settings, "Jo");
        settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertEquals("Jo", SSSettings.playerName(context));

        settings = settings();
        assertEquals("Jo", ((EditText) settings.findViewById(R.id.editText_settings_name)).getText().toString());
        type(settings, "Kim");
        settings.onBackToMenuPressed(null);
        assertEquals("Kim", SSSettings.playerName(context));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void soundSwitchAndSensitivityBarSaveTheirSettings() {
        // Sound starts on, and one click saves it off. A fresh screen later shows the switch off.
        SSSettings settings = settings();
        SwitchCompatFix sound = settings.findViewById(R.id.switch_settings_sound);
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(SSSettings.soundEnabled(context));

        SeekBar sensitivity = settings.findViewById(R.id.seekBar_settings_sensitivty);
        assertEquals(4, sensitivity.getProgress());
        // setProgress does not call onStopTrackingTouch, which only a lifted finger triggers, so
        // the test calls the listener itself. Progress 7 is stored as 3, so the saved value is not
        // the raw progress.
        sensitivity.setProgress(7);
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
        assertEquals(3, SSSettings.getSensitivity(context));
        assertFalse(((SwitchCompatFix) settings().findViewById(R.id.switch_settings_sound)).isChecked());
    }

    @Test
    public void modeAndTiltTogglesKeepExactlyOneOn() {
        // Clicking the mode toggle that is already on keeps bear mode, with bears on and normal
        // off, so exactly one mode toggle stays on. The tilt toggles switch the stored axis to y
        // and back to x.
        SSSettings settings = settings();
        settings.findViewById(R.id.toggleButton_settings_gamemode_bears).performClick();
        assertEquals(SSSettings.GAME_MODE_BEAR, SSSettings.getGameMode(context));
        settings.findViewById(R.id.toggleButton_settings_gamemode_bears).performClick();
        assertEquals(SSSettings.GAME_MODE_BEAR, SSSettings.getGameMode(context));
        assertTrue(((ToggleButton) settings.findViewById(R.id.toggleButton_settings_gamemode_bears)).isChecked());
        assertFalse(((ToggleButton) settings.findViewById(R.id.toggleButton_settings_gamemode_normal)).isChecked());

        settings.findViewById(R.id.toggleButton_settings_accelerometer_y).performClick();
        assertEquals(SSSettings.ACCELEROMETER_Y, SSSettings.getAccelerometerMode(context));
        settings.findViewById(R.id.toggleButton_settings_accelerometer_x).performClick();
        assertEquals(SSSettings.ACCELEROMETER_X, SSSettings.getAccelerometerMode(context));
    }

    @Test
    public void linkButtonsOpenTheBrowser() {
        // Walks the layout's children in order. Plain Buttons count as links, while
        // CompoundButtons such as the toggles are left out. Each of the first three must start a
        // browsable ACTION_VIEW intent for its URL in order, and exactly three must be found.
        SSSettings settings = settings();
        LinearLayout layout = settings.findViewById(R.id.layout_linear_settings_focus);
        List<String> links = List.of("https://apps.example/android/speedysnowboarding/highscores/",
                "https://apps.example/android/speedysnowboarding/privacy/", "https://apps.example/developerlink/");
        int link = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && !(child instanceof CompoundButton) && link < links.size()) {
                child.performClick();
                Intent intent = shadowOf(settings).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
                assertEquals(links.get(link++), intent.getDataString());
            }
        }
        assertEquals(3, link);
    }
}

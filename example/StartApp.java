/*
 * Starts the app on its host here, Robolectric, the way a person uses it: the launcher activity at
 * a phone's screen size (1080 x 1920) with its own game loop running, then the steps given in the
 * system property "steps", one after another:
 *
 *   tap:X,Y             a finger down and up at pixel X,Y of the screen
 *   swipe:X1,Y1,X2,Y2   a finger down at X1,Y1, moved to X2,Y2, rested there and lifted (so a
 *                       list follows the finger and does not fling on)
 *   tilt:X,MS           the phone tilted (accelerometer x in m/s^2, negative is to the right) for
 *   tilt:X,Y,MS         MS ms, then held flat again; y is the accelerometer's y, positive is to
 *                       the right with the phone on its side
 *   type:TEXT           TEXT put into the text field that has focus (a tap on it gives it focus),
 *                       replacing what it held, then the keyboard's action key; type: clears it
 *   wait:MS             the app left running for MS ms; wait:crash waits until the run has crashed
 *   back                the back button
 *
 * Screens the app opens (shop, settings) are followed and become the screen the steps act on;
 * back returns to the one before. It does the phone's part for sounds, reporting each sound the
 * app loads as loaded, and after every step prints the sounds the app played during it. After the
 * start and after every step it writes a PNG of what the screen shows to target/screens/ and
 * prints its name. The system property "server" points the app's score-server setting at the
 * stand-in in stubs/. The tests leave this class out; the start script in the project's root
 * runs it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zalmeno.speedysnowboarding.R;
import com.zalmeno.speedysnowboarding.SSSettings;
import com.zalmeno.speedysnowboarding.SpeedySnowboarding;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SensorManager sensors;
    /** The launcher's canvas and sound pool. */
    private SurfaceView game;
    private SoundPool sounds;
    private int shots;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SSSettings.setServer(context, System.getProperty("server", "https://localhost:8443"));
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        screens.push(Robolectric.buildActivity(SpeedySnowboarding.class).setup());
        game = screens.peek().get().findViewById(R.id.canvas);
        // A phone reports each sound the app loads as loaded once it is; Robolectric never does.
        sounds = ReflectionHelpers.getField(screens.peek().get(), "soundPool");
        SparseIntArray loaded = ReflectionHelpers.getField(shadowOf(sounds), "idToRes");
        for (int i = 0; i < loaded.size(); i++) shadowOf(sounds).notifyResourceLoaded(loaded.valueAt(i), true);
        settle(500);
        shot("start");
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            String[] parts = step.split("[:,]");
            switch (parts[0]) {
                case "tap":
                    float x = Float.parseFloat(parts[1]), y = Float.parseFloat(parts[2]);
                    touch(MotionEvent.ACTION_DOWN, 0, x, y);
                    touch(MotionEvent.ACTION_UP, 0, x, y);
                    break;
                case "swipe":
                    swipe(parts);
                    break;
                case "tilt":
                    tilt(Float.parseFloat(parts[1]), parts.length > 3 ? Float.parseFloat(parts[2]) : 0);
                    settle(Long.parseLong(parts[parts.length - 1]));
                    tilt(0, 0);
                    break;
                case "type":
                    type(step.replaceFirst("type:?", ""));
                    break;
                case "wait":
                    if (parts[1].equals("crash")) {
                        for (int i = 0; i < 1200 && SpeedySnowboarding.getState() != 4; i++) settle(100);
                    } else {
                        settle(Long.parseLong(parts[1]));
                    }
                    break;
                case "back":
                    screens.peek().get().onBackPressed();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            settle(300);
            follow();
            played();
            shot(step);
        }
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
    }

    private View screen() {
        Activity activity = screens.peek().get();
        return activity instanceof SpeedySnowboarding ? activity.findViewById(R.id.canvas)
                : activity.getWindow().getDecorView();
    }

    private void touch(int action, long time, float x, float y) {
        screen().dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /**
     * Moves the finger in ten steps of 16 ms, then rests it at the end for a while before lifting
     * it: no speed is left at the lift, so nothing flings on under Robolectric's still clock.
     */
    private void swipe(String[] at) {
        float x1 = Float.parseFloat(at[1]), y1 = Float.parseFloat(at[2]);
        float x2 = Float.parseFloat(at[3]), y2 = Float.parseFloat(at[4]);
        touch(MotionEvent.ACTION_DOWN, 0, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, i * 16, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_MOVE, 400, x2, y2);
        touch(MotionEvent.ACTION_UP, 400, x2, y2);
    }

    private void tilt(float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 9.8f}).build());
    }

    /** Types into the focused text field as a phone's keyboard does, then presses its action key. */
    private void type(String text) {
        View focused = screen().findFocus();
        if (!(focused instanceof TextView)) {
            System.out.println("no text field has focus; nothing typed");
            return;
        }
        TextView field = (TextView) focused;
        field.setText(text);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
    }

    /** Prints the sounds the app played since the last step, in the order it played them. */
    private void played() {
        ShadowSoundPool pool = shadowOf(sounds);
        SparseIntArray loaded = ReflectionHelpers.getField(pool, "idToRes");
        List<ShadowSoundPool.Playback> playbacks = ReflectionHelpers.getField(pool, "playedSounds");
        StringBuilder names = new StringBuilder();
        // The game loop plays its sounds under the holder's lock.
        synchronized (game.getHolder()) {
            for (ShadowSoundPool.Playback playback : playbacks) {
                names.append(names.length() == 0 ? "played: " : ", ").append(RuntimeEnvironment
                        .getApplication().getResources().getResourceEntryName(loaded.get(playback.soundId)));
            }
            pool.clearPlayed();
        }
        if (names.length() > 0) System.out.println(names);
    }

    /** Lets the app's own loop and its main thread run for a while. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Opens the screen the app asked for, or goes back to the one before once it finished. */
    private void follow() throws Exception {
        Activity top = screens.peek().get();
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            System.out.println("opened in the browser: " + next.getDataString());
        } else if (next != null) {
            screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
            settle(300);
        } else if (top.isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
                settle(500);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private void shot(String step) throws Exception {
        if (screens.isEmpty()) return;
        View view = screen();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The game's canvas is drawn under its holder's lock, as its own loop draws it.
        synchronized (view instanceof SurfaceView ? ((SurfaceView) view).getHolder() : view) {
            view.draw(new Canvas(bitmap));
        }
        File file = new File("target/screens", String.format("%02d-%s.png", shots++, step.replaceAll("[^A-Za-z0-9]+", "_")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getPath());
    }
}

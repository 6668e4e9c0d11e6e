/*
 * Starts the app on its host here, Robolectric, the way a person uses it: the launcher activity at
 * a phone's screen size (1080 x 1920) with its own game loop running, then the steps given in the
 * system property "steps", one after another:
 *
 *   tap:X,Y     a finger down and up at pixel X,Y of the screen
 *   tilt:X,MS   the phone tilted (accelerometer x in m/s^2, negative is to the right) for MS ms,
 *               then held flat again
 *   wait:MS     the app left running for MS ms; wait:crash waits until the run has crashed
 *   back        the back button
 *
 * Screens the app opens (shop, settings) are followed and become the screen the steps act on;
 * back returns to the one before. After the start and after every step it writes a PNG of what
 * the screen shows to target/screens/ and prints its name. The system property "server" points
 * the app's score-server setting at the stand-in in stubs/. The tests leave this class out; the
 * start script in the project's root runs it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.zalmeno.speedysnowboarding.R;
import com.zalmeno.speedysnowboarding.SSSettings;
import com.zalmeno.speedysnowboarding.SpeedySnowboarding;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SensorManager sensors;
    private int shots;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SSSettings.setServer(context, System.getProperty("server", "https://localhost:8443"));
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        screens.push(Robolectric.buildActivity(SpeedySnowboarding.class).setup());
        settle(500);
        shot("start");
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            String[] parts = step.split("[:,]");
            switch (parts[0]) {
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, parts);
                    touch(MotionEvent.ACTION_UP, parts);
                    break;
                case "tilt":
                    tilt(Float.parseFloat(parts[1]));
                    settle(Long.parseLong(parts[2]));
                    tilt(0);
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
            shot(step);
        }
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
    }

    private View screen() {
        Activity activity = screens.peek().get();
        return activity instanceof SpeedySnowboarding ? activity.findViewById(R.id.canvas)
                : activity.getWindow().getDecorView();
    }

    private void touch(int action, String[] at) {
        screen().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                Float.parseFloat(at[1]), Float.parseFloat(at[2]), 0));
    }

    private void tilt(float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 0, 9.8f}).build());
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

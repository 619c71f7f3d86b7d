/*
 * The app's start here: a host for the launcher activity under Robolectric, with two stand-in
 * batteries in range. It does the host's part and no more: it grants the permissions that a user
 * would, gives the device the Bluetooth LE feature, keeps the main looper turning for some seconds,
 * then prints what the screen shows. Run it with README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import no.dorrivex.battery.app.v2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The host's part of a device that runs the app.
     */
    public static void setUpHost() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Turns the main looper for about this long, in steps of 50 ms of both clocks.
     */
    public static void turnLooper(long millis) throws InterruptedException {
        for (long spent = 0; spent < millis; spent += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Each shown text, one per line, after the name of its view's id where it has one.
     */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        appendText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void appendText(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (view.getId() != View.NO_ID) {
                sb.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
            }
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void start() throws InterruptedException {
        setUpHost();
        new StandInBattery("BMS-1", "C4:00:00:00:00:01", -58, true);
        new StandInBattery("BMS-2", "C4:00:00:00:00:02", -71, true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        turnLooper(5000);
        System.out.println(screenText(activity));
    }
}

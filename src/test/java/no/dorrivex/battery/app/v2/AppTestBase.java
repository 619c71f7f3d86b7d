package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.dorrivex.battery.app.v2.activity.DeviceActivity;
import no.dorrivex.battery.app.v2.activity.MainActivity;
import no.dorrivex.battery.app.v2.util.BluetoothManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInBattery;
import standin.StartApp;

/**
 * Runs the app from its launcher as StartApp does, with stand-in batteries, and drives its screens
 * as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public abstract class AppTestBase {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    protected MainActivity main;

    @Before
    public void startApp() {
        StartApp.setUpHost();
        main = start(MainActivity.class, null);
    }

    @After
    public void stopApp() {
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        BluetoothManager.getInstance().release();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Leaves the screen, as the back key does.
     */
    protected void close(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                controllers.remove(controller);
                return;
            }
        }
    }

    /**
     * Clicks a launcher button and starts the screen that it asks for.
     */
    protected <T extends Activity> T open(int buttonId, Class<T> type) {
        main.findViewById(buttonId).performClick();
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    protected static StandInBattery battery(int number) {
        StandInBattery battery = new StandInBattery("BMS-" + number, "C4:00:00:00:00:0" + number, -60 - number, true);
        battery.soc = 50;
        battery.designCapacity = 1000;
        return battery;
    }

    /**
     * Turns the main looper until the condition holds, for at most 10 s.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            StartApp.turnLooper(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    protected static View row(Activity activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * The device screen's row of this battery, or null.
     */
    protected static View rowOf(Activity devices, StandInBattery battery) {
        RecyclerView recyclerView = list(devices);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (battery.address.equals(text(recyclerView.getChildAt(i), R.id.mac))) {
                return recyclerView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Shows the battery page and waits for this many rows.
     */
    protected void showBatteryPage(int rows) throws InterruptedException {
        main.findViewById(R.id.btn_home_2).performClick();
        await(() -> list(main) != null && list(main).getChildCount() == rows);
    }

    /**
     * Opens the device screen, taps Connect on each battery's row and waits for its first data.
     */
    protected DeviceActivity connect(StandInBattery... batteries) throws InterruptedException {
        DeviceActivity devices = open(R.id.btn_devices, DeviceActivity.class);
        for (StandInBattery battery : batteries) {
            await(() -> rowOf(devices, battery) != null);
            rowOf(devices, battery).findViewById(R.id.btn_connect).performClick();
        }
        for (StandInBattery battery : batteries) {
            await(() -> BluetoothManager.getInstance().getBatteryData(battery.address).voltage > 0);
        }
        return devices;
    }
}

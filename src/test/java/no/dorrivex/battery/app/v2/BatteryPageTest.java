package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import no.dorrivex.battery.app.v2.activity.DeviceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInBattery;

public class BatteryPageTest extends AppTestBase {

    @Test
    public void aRowPerBatteryWithItsStatusAndSixteenCells() throws InterruptedException {
        StandInBattery first = battery(1);
        first.workStatus = 0x01;
        for (int i = 0; i < 16; i++) {
            first.cells[i] = 3300 + 10 * i;
        }
        StandInBattery second = battery(2);
        second.workStatus = 0xCA00;
        connect(first, second);
        showBatteryPage(2);

        View row = row(main, 0);
        assertEquals("BMS-1", text(row, R.id.tv_name));
        assertEquals("Charging", text(row, R.id.tv_status));
        RecyclerView cells = row.findViewById(R.id.rv);
        assertEquals(16, cells.getAdapter().getItemCount());
        assertEquals("3.30V", text(cells.getChildAt(0), R.id.voltage));
        assertEquals("Cell 1", text(cells.getChildAt(0), R.id.voltageLabel));
        assertEquals("3.45V", text(cells.getChildAt(15), R.id.voltage));
        assertEquals("Cell 16", text(cells.getChildAt(15), R.id.voltageLabel));
        assertEquals("Low temperature", text(row(main, 1), R.id.tv_status));
    }

    @Test
    public void statusTextFollowsTheWorkStatusBits() throws InterruptedException {
        int[] workStatus = {0x05, 0x04, 0x04, 0xC500, 0x08};
        int[] dischargeCurrent = {0, 0, 100, 0, 0};
        String[] expected = {"Charging", "Over voltage", "Standby", "High temperature", "Over discharging"};
        StandInBattery[] batteries = new StandInBattery[workStatus.length];
        for (int i = 0; i < batteries.length; i++) {
            batteries[i] = battery(i + 1);
            batteries[i].workStatus = workStatus[i];
            batteries[i].dischargeCurrent = dischargeCurrent[i];
        }
        connect(batteries);
        showBatteryPage(batteries.length);
        for (int i = 0; i < batteries.length; i++) {
            assertEquals(expected[i], text(row(main, i), R.id.tv_status));
        }
    }

    @Test
    public void aRecreatedPageViewKeepsOneRowPerBattery() throws InterruptedException {
        connect(battery(1));
        showBatteryPage(1);
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment page = fragments.findFragmentById(R.id.fragment_container);
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        assertEquals(1, list(main).getAdapter().getItemCount());
    }

    @Test
    public void aRenameReachesTheBatteryRow() throws InterruptedException {
        StandInBattery battery = battery(1);
        DeviceActivity devices = connect(battery);
        showBatteryPage(1);

        rowOf(devices, battery).findViewById(R.id.name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(" Garage ");
        dialog.findViewById(R.id.btn_save).performClick();
        await(() -> text(row(main, 0), R.id.tv_name).equals("Garage"));
        assertEquals("Garage", text(rowOf(devices, battery), R.id.name));
    }
}

package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import no.dorrivex.battery.app.v2.activity.DeviceActivity;
import no.dorrivex.battery.app.v2.util.BluetoothManager;

import org.junit.Test;

import standin.StandInBattery;
import standin.StartApp;

public class DeviceScreenTest extends AppTestBase {

    @Test
    public void scanListsBothBatteries() throws InterruptedException {
        battery(1);
        StandInBattery second = battery(2);
        DeviceActivity devices = open(R.id.btn_devices, DeviceActivity.class);
        await(() -> list(devices).getChildCount() == 2);
        View row = rowOf(devices, second);
        assertEquals("BMS-2", text(row, R.id.name));
        assertEquals("-62db", text(row, R.id.rssi));
        assertEquals("", text(row, R.id.status));
        assertEquals("Connect", text(row, R.id.btn_connect));
    }

    @Test
    public void connectTurnsTheButtonAndPollingFollowsTheBattery() throws InterruptedException {
        StandInBattery battery = battery(1);
        DeviceActivity devices = connect(battery);
        assertEquals("Connected", text(rowOf(devices, battery), R.id.status));
        assertEquals("Disconnect", text(rowOf(devices, battery), R.id.btn_connect));
        assertEquals("50%", text(main, R.id.soc));
        battery.soc = 64;
        await(() -> text(main, R.id.soc).equals("64%"));
    }

    @Test
    public void autoConnectConnectsAScannedBatteryWithoutATap() throws InterruptedException {
        StandInBattery first = battery(1);
        StandInBattery second = battery(2);
        DeviceActivity devices = open(R.id.btn_devices, DeviceActivity.class);
        await(() -> list(devices).getChildCount() == 2);
        rowOf(devices, first).findViewById(R.id.sb_auto).performClick();
        close(devices);

        open(R.id.btn_devices, DeviceActivity.class);
        await(() -> BluetoothManager.getInstance().isConnected(first.address));
        assertFalse(BluetoothManager.getInstance().isConnected(second.address));
    }

    @Test
    public void aDeviceWithoutTheBmsServiceShowsConnectFailed() throws InterruptedException {
        StandInBattery other = new StandInBattery("Other", "C4:00:00:00:00:09", -60, false);
        DeviceActivity devices = open(R.id.btn_devices, DeviceActivity.class);
        await(() -> rowOf(devices, other) != null);
        rowOf(devices, other).findViewById(R.id.btn_connect).performClick();
        await(() -> text(rowOf(devices, other), R.id.status).equals("Connect failed"));
        assertEquals("Connect", text(rowOf(devices, other), R.id.btn_connect));
    }

    @Test
    public void disconnectRemovesTheRowAndTheLastOneClearsTheSummary() throws InterruptedException {
        StandInBattery first = battery(1);
        StandInBattery second = battery(2);
        DeviceActivity devices = connect(first, second);
        showBatteryPage(2);

        rowOf(devices, first).findViewById(R.id.btn_connect).performClick();
        await(() -> list(main).getChildCount() == 1);
        assertEquals("BMS-2", text(row(main, 0), R.id.tv_name));

        main.findViewById(R.id.btn_home_1).performClick();
        await(() -> main.findViewById(R.id.soc) != null && text(main, R.id.soc).equals("50%"));
        rowOf(devices, second).findViewById(R.id.btn_connect).performClick();
        await(() -> text(main, R.id.soc).isEmpty());
        assertEquals("", text(main, R.id.voltage));
        assertEquals("Connect", text(rowOf(devices, second), R.id.btn_connect));
        StartApp.turnLooper(2500);
        assertEquals("", text(main, R.id.soc));
    }
}

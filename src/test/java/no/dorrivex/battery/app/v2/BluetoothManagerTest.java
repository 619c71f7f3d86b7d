package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import cn.wandersnail.ble.Device;

import no.dorrivex.battery.app.v2.activity.DeviceActivity;
import no.dorrivex.battery.app.v2.util.BluetoothManager;

import org.junit.Test;

import standin.StandInBattery;
import standin.StartApp;

public class BluetoothManagerTest extends AppTestBase {

    private static void notify(Device device, String chunk) throws InterruptedException {
        BluetoothManager.getInstance().onCharacteristicChanged(device, StandInBattery.SERVICE, StandInBattery.NOTIFY,
                chunk.getBytes(StandardCharsets.US_ASCII));
        StartApp.turnLooper(50);
    }

    private static double capacity(Device device) {
        return BluetoothManager.getInstance().getBatteryData(device.getAddress()).designCapacity;
    }

    @Test
    public void framesAreJoinedAcrossNotificationsAndCheckedForLength() throws InterruptedException {
        StandInBattery battery = battery(1);
        DeviceActivity devices = open(R.id.btn_devices, DeviceActivity.class);
        await(() -> rowOf(devices, battery) != null);
        Device device = BluetoothManager.getInstance().getScanDeviceList().get(0);
        String first = ":009000001E00000000000003E800~";
        String second = ":009000001E00000000000001F400~";

        // Noise before ':' is skipped, and one notification can end a frame and start the next.
        notify(device, "xx" + first.substring(0, 10));
        notify(device, first.substring(10) + second.substring(0, 5));
        assertEquals(100.0, capacity(device), 0.001);
        notify(device, second.substring(5));
        assertEquals(50.0, capacity(device), 0.001);

        // A frame whose length field does not match its length is dropped.
        notify(device, ":009000001F0000000000000BB800~");
        assertEquals(50.0, capacity(device), 0.001);
    }
}

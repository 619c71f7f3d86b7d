/*
 * Stand-in for a BMS battery, a device that cannot be had here: a BLE peripheral for runs and
 * tests under Robolectric, built on its shadows of android.bluetooth. Whoever creates it sets its
 * values; a scan then finds it, and the app can connect to it.
 *
 * It serves service 00008000-0000-1000-8000-57616c6b697a with characteristics 00008001 (write)
 * and 00008002 (notify), unless it is made without that service. It answers
 * BluetoothManager.GET_DATA_HEX_1 with a 0x90 frame and GET_DATA_HEX_2 with a 0x82 frame, built
 * from its own values at the offsets that BluetoothManager parses, in notifications of at most
 * 20 bytes.
 *
 * Its own choices for the firmware upgrade:
 * - every 16-byte write is an upgrade command encrypted with util.AES, and every reply is 16
 *   bytes encrypted the same way; a 133-byte write that starts 40 01 is a packet of the image;
 * - 03 (prepare) is answered FC 00, the token (4 bytes), 00 00, the device type (2 bytes);
 * - the firmware trailer, the image file's last six bytes, is the device type (2 bytes) and the
 *   file's length (4 bytes), big-endian; 40 00 (start) carries it in bytes 2 to 7 and the token
 *   in bytes 12 to 15;
 * - start is refused with BF 00 01 when no prepare came first or the token is wrong, BF 00 02
 *   when the device type is not its own, BF 00 03 when the length is 0 or over MAX_IMAGE_LENGTH;
 * - otherwise it asks for packet 0 with BF 02 and the index (2 bytes), and for each next packet
 *   once one arrives with the right index and checksum (a packet with a wrong index or checksum is
 *   asked for again); when the last has come, image holds what it received, cut to the length.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import no.dorrivex.battery.app.v2.util.AES;
import no.dorrivex.battery.app.v2.util.BluetoothManager;
import no.dorrivex.battery.app.v2.util.TransUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBattery {

    public static final UUID SERVICE = UUID.fromString("00008000-0000-1000-8000-57616c6b697a");
    public static final UUID WRITE = UUID.fromString("00008001-0000-1000-8000-57616c6b697a");
    public static final UUID NOTIFY = UUID.fromString("00008002-0000-1000-8000-57616c6b697a");
    // Served instead of the BMS service by a battery made without it (the standard Battery Service).
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MAX_IMAGE_LENGTH = 256 * 1024;
    private static final int PACK = 128;

    public final String name;
    public final String address;
    public final int rssi;
    private final boolean hasBmsService;

    /** Cell voltages in mV. */
    public int[] cells = new int[16];
    /** Charge and discharge current in 0.01 A. */
    public int chargeCurrent;
    public int dischargeCurrent;
    /** Temperature in °C. */
    public int temperature = 25;
    public int workStatus;
    public int cycles;
    public int soc;
    /** Design capacity in 0.1 Ah. */
    public int designCapacity;
    public byte[] token = {0x12, 0x34, 0x56, 0x78};
    public int deviceType = 0x0102;
    /** The firmware image of the last upgrade that ended, or null. */
    public byte[] image;

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean prepared;
    private int imageLength;
    private int expectedPacket = -1;
    private ByteArrayOutputStream received;

    /**
     * Puts the battery in range: scans started from now on find it.
     */
    public StandInBattery(String name, String address, int rssi, boolean hasBmsService) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.hasBmsService = hasBmsService;
        Arrays.fill(cells, 3300);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    /**
     * Drops the link, as a battery going out of range would.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Peripheral());
        shadow.setRssi(rssi);
        BluetoothGattService service = new BluetoothGattService(hasBmsService ? SERVICE : OTHER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        gatt = newGatt;
        shadow.notifyConnection(address);
    }

    private void onWrite(byte[] value) {
        String hex = TransUtils.bytes2hex(value);
        if (hex.equalsIgnoreCase(BluetoothManager.GET_DATA_HEX_1)) {
            send(frame("90", "000000000000" + hex(designCapacity, 4)).getBytes(StandardCharsets.US_ASCII));
        } else if (hex.equalsIgnoreCase(BluetoothManager.GET_DATA_HEX_2)) {
            StringBuilder payload = new StringBuilder("00000000000000");
            for (int cell : cells) {
                payload.append(hex(cell, 4));
            }
            payload.append(hex(chargeCurrent, 4)).append(hex(dischargeCurrent, 4)).append(hex(temperature + 40, 2))
                    .append("000000").append(hex(workStatus, 4)).append("000000").append(hex(cycles, 4))
                    .append("0000").append(hex(soc, 2));
            send(frame("82", payload.toString()).getBytes(StandardCharsets.US_ASCII));
        } else if (value.length == 16) {
            onCommand(AES.decrypt(value));
        } else if (value.length == PACK + 5 && value[0] == 0x40 && value[1] == 1) {
            onPacket(value);
        }
    }

    private void onCommand(byte[] command) {
        if (command[0] == 0x03) {
            prepared = true;
            reply(0xFC, 0x00, token[0], token[1], token[2], token[3], 0, 0, deviceType >> 8, deviceType);
        } else if (command[0] == 0x40 && command[1] == 0x00) {
            int type = (command[2] & 0xFF) << 8 | command[3] & 0xFF;
            imageLength = (command[4] & 0xFF) << 24 | (command[5] & 0xFF) << 16 | (command[6] & 0xFF) << 8 | command[7] & 0xFF;
            if (!prepared || !Arrays.equals(Arrays.copyOfRange(command, 12, 16), token)) {
                reply(0xBF, 0x00, 0x01);
            } else if (type != deviceType) {
                reply(0xBF, 0x00, 0x02);
            } else if (imageLength <= 0 || imageLength > MAX_IMAGE_LENGTH) {
                reply(0xBF, 0x00, 0x03);
            } else {
                received = new ByteArrayOutputStream();
                expectedPacket = 0;
                askForPacket();
            }
        }
    }

    private void onPacket(byte[] packet) {
        int index = (packet[2] & 0xFF) << 8 | packet[3] & 0xFF;
        byte checkSum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            checkSum += packet[i];
        }
        if (index == expectedPacket && checkSum == packet[packet.length - 1]) {
            received.write(packet, 4, PACK);
            expectedPacket++;
            if (expectedPacket * PACK >= imageLength) {
                image = Arrays.copyOf(received.toByteArray(), imageLength);
                expectedPacket = -1;
                prepared = false;
                return;
            }
        }
        if (expectedPacket >= 0) {
            askForPacket();
        }
    }

    private void askForPacket() {
        reply(0xBF, 0x02, expectedPacket >> 8, expectedPacket);
    }

    private void reply(int... bytes) {
        byte[] plain = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            plain[i] = (byte) bytes[i];
        }
        send(AES.encrypt(plain));
    }

    /**
     * Frame: ':', address 00, command, 00, the frame's length in 4 hex digits, the payload, a
     * checksum (low byte of the sum of the characters after ':') and '~'.
     */
    private static String frame(String command, String payload) {
        String body = ":00" + command + "00";
        body += hex(body.length() + 4 + payload.length() + 3, 4) + payload;
        int sum = 0;
        for (int i = 1; i < body.length(); i++) {
            sum += body.charAt(i);
        }
        return body + hex(sum & 0xFF, 2) + "~";
    }

    private static String hex(int value, int digits) {
        return String.format("%0" + digits + "X", value);
    }

    private void send(byte[] data) {
        for (int from = 0; from < data.length; from += 20) {
            appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, Arrays.copyOfRange(data, from, Math.min(data.length, from + 20)));
        }
    }

    /**
     * Hands every GATT event on to the app, and reads what the app writes.
     */
    private class Peripheral extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            appCallback.onConnectionStateChange(from, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            appCallback.onServicesDiscovered(from, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(from, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt from, int mtu, int status) {
            appCallback.onMtuChanged(from, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt from, int rssi, int status) {
            appCallback.onReadRemoteRssi(from, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            appCallback.onCharacteristicWrite(from, characteristic, status);
            onWrite(value);
        }
    }
}

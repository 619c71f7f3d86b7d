package no.dorrivex.battery.app.v2.util;

public final class TransUtils {

    private TransUtils() {
    }

    /**
     * Two hex digits per byte, no separators: {0x0A, 0xFF} gives "0aff".
     */
    public static String bytes2hex(byte[] bytes) {
        return BluetoothManager.bytesToHexString(bytes);
    }
}

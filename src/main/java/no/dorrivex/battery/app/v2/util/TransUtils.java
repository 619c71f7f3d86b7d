package no.dorrivex.battery.app.v2.util;

public final class TransUtils {

    private TransUtils() {
    }

    /**
     * Two upper-case hex digits per byte, no separators: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

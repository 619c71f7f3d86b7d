package no.dorrivex.battery.app.v2.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the upgrade protocol's 16-byte commands and decrypts its replies: AES in ECB mode with
 * no padding, so the data must be a multiple of 16 bytes.
 */
public final class AES {

    private static final byte[] KEY = "DorrivexBmsUpgrd".getBytes(StandardCharsets.US_ASCII);

    private AES() {
    }

    public static byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Returns null when the data cannot be decrypted.
     */
    public static byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}

package no.dorrivex.battery.app.v2.util;

import android.util.Log;

/**
 * 调试日志
 */
public final class L {

    private static final String TAG = "Battery";

    private L() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}

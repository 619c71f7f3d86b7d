package no.dorrivex.battery.app.v2.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存的设置
 */
public final class PrefUtils {

    private static final String NAME = "settings";
    private static final String TEMP_TYPE = "temp_type";
    private static final String CONNECT_TYPE = "connect_type";
    private static final String DISPLAY_NAME = "display_name_";
    private static final String AUTO_CONNECT = "auto_connect_";

    private PrefUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 = Celsius, 1 = Fahrenheit
     */
    public static int getTempTypeValue(Context context) {
        return prefs(context).getInt(TEMP_TYPE, 0);
    }

    public static void setTempTypeValue(Context context, int type) {
        prefs(context).edit().putInt(TEMP_TYPE, type).apply();
    }

    /**
     * The unit label shown after a temperature.
     */
    public static String getTempType(Context context) {
        return getTempTypeValue(context) == 0 ? "°C" : "°F";
    }

    /**
     * 1 = series, anything else = parallel
     */
    public static int getConnectType(Context context) {
        return prefs(context).getInt(CONNECT_TYPE, 0);
    }

    public static void setConnectType(Context context, int type) {
        prefs(context).edit().putInt(CONNECT_TYPE, type).apply();
    }

    public static String getDisplayName(Context context, String address) {
        return prefs(context).getString(DISPLAY_NAME + address, "");
    }

    public static void setDisplayName(Context context, String address, String name) {
        prefs(context).edit().putString(DISPLAY_NAME + address, name).apply();
    }

    public static boolean getAutoConnect(Context context, String address) {
        return prefs(context).getBoolean(AUTO_CONNECT + address, false);
    }

    public static void setAutoConnect(Context context, String address, boolean autoConnect) {
        prefs(context).edit().putBoolean(AUTO_CONNECT + address, autoConnect).apply();
    }
}

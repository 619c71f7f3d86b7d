package no.dorrivex.battery.app.v2.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends each sent and received frame to debug.log in the app's own storage.
 */
public final class DebugUtils {

    private static File logFile;

    private DebugUtils() {
    }

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "debug.log");
    }

    public static synchronized void writeToFile(String line) {
        if (logFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(S.getTimeString(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + " " + line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

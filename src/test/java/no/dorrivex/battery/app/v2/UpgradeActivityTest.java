package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import no.dorrivex.battery.app.v2.activity.UpgradeActivity;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInBattery;
import standin.StartApp;

public class UpgradeActivityTest extends AppTestBase {

    /**
     * An image file whose last six bytes are the stand-in battery's trailer: device type and length.
     */
    private static byte[] firmware(int length, int deviceType, int trailerLength) {
        byte[] file = new byte[length];
        for (int i = 0; i < length; i++) {
            file[i] = (byte) (i * 7);
        }
        int[] trailer = {deviceType >> 8, deviceType, trailerLength >> 24, trailerLength >> 16, trailerLength >> 8, trailerLength};
        for (int i = 0; i < 6; i++) {
            file[length - 6 + i] = (byte) trailer[i];
        }
        return file;
    }

    /**
     * Taps the upgrade button and answers the document picker, as the host does, with this file.
     */
    private static void choose(UpgradeActivity upgrade, String name, byte[] bytes) throws InterruptedException {
        choose(upgrade, name, new ByteArrayInputStream(bytes));
    }

    private static void choose(UpgradeActivity upgrade, String name, InputStream stream) throws InterruptedException {
        Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(upgrade.getContentResolver()).registerInputStream(uri, stream);
        shadowOf(upgrade.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(columnName) ? 1 : 0;
            }

            @Override
            public String getString(int columnIndex) {
                return columnIndex == 1 ? name : "document:" + name;
            }

            @Override
            public void close() {
            }
        });
        upgrade.findViewById(R.id.btn_upgrade).performClick();
        Intent picker = shadowOf(upgrade).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(upgrade).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        StartApp.turnLooper(500);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private UpgradeActivity openWithOneBattery(StandInBattery battery) throws InterruptedException {
        connect(battery);
        UpgradeActivity upgrade = open(R.id.btn_upgrade, UpgradeActivity.class);
        await(() -> !text(upgrade, R.id.tv_token).equals("Token:"));
        return upgrade;
    }

    @Test
    public void prepareShowsTokenAndVersion() throws InterruptedException {
        StandInBattery battery = battery(1);
        battery.token = new byte[]{(byte) 0xA1, (byte) 0xB2, 0x03, 0x04};
        battery.deviceType = 0x0207;
        UpgradeActivity upgrade = openWithOneBattery(battery);
        assertEquals("Token:a1b20304", text(upgrade, R.id.tv_token));
        assertEquals("Version:0207", text(upgrade, R.id.tv_version));
        assertEquals("Name:BMS-1", text(upgrade, R.id.tv_name));
    }

    @Test
    public void aBinFileUploadsToHundredPercent() throws InterruptedException {
        StandInBattery battery = battery(1);
        UpgradeActivity upgrade = openWithOneBattery(battery);
        byte[] file = firmware(1000, battery.deviceType, 1000);
        choose(upgrade, "firmware.BIN", file);
        await(() -> battery.image != null);
        assertEquals("Upgrading...100%", text(upgrade, R.id.tv_status));
        assertArrayEquals(file, battery.image);
    }

    @Test
    public void theImageIsReadWholeOrNotAtAll() throws InterruptedException {
        StandInBattery battery = battery(1);
        UpgradeActivity upgrade = openWithOneBattery(battery);
        byte[] file = firmware(1000, battery.deviceType, 1000);
        choose(upgrade, "broken.bin", new InputStream() {
            @Override
            public int available() {
                return file.length;
            }

            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Status:connected", text(upgrade, R.id.tv_status));
        // A provider that hands the file on in pieces, as a pipe does, reports only the current piece.
        choose(upgrade, "firmware.bin", new ByteArrayInputStream(file) {
            @Override
            public synchronized int available() {
                return Math.min(super.available(), 256);
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 256));
            }
        });
        await(() -> battery.image != null);
        assertArrayEquals(file, battery.image);
    }

    @Test
    public void errorRepliesShowTheirMessage() throws InterruptedException {
        StandInBattery battery = battery(1);
        UpgradeActivity upgrade = openWithOneBattery(battery);
        choose(upgrade, "other.bin", firmware(1000, 0x0999, 1000));
        assertEquals("Device type mismatch!", dialogMessage());
        choose(upgrade, "empty.bin", firmware(1000, battery.deviceType, 0));
        assertEquals("File length error!", dialogMessage());
        battery.token = new byte[]{9, 9, 9, 9};
        choose(upgrade, "firmware.bin", firmware(1000, battery.deviceType, 1000));
        assertEquals("Device preparation failed!", dialogMessage());
        assertNull(battery.image);
    }

    @Test
    public void aFileNotEndingInBinIsRefused() throws InterruptedException {
        StandInBattery battery = battery(1);
        UpgradeActivity upgrade = openWithOneBattery(battery);
        choose(upgrade, "firmware.txt", firmware(1000, battery.deviceType, 1000));
        assertEquals("Not bin file!", dialogMessage());
        assertEquals("Status:connected", text(upgrade, R.id.tv_status));
    }

    @Test
    public void aDroppedLinkShowsDisconnected() throws InterruptedException {
        StandInBattery battery = battery(1);
        UpgradeActivity upgrade = openWithOneBattery(battery);
        battery.dropLink();
        await(() -> text(upgrade, R.id.tv_status).equals("Status:disconnected"));
        assertEquals("Token:", text(upgrade, R.id.tv_token));
    }

    @Test
    public void withNoBatteryTheScreenShowsDisconnected() {
        UpgradeActivity upgrade = open(R.id.btn_upgrade, UpgradeActivity.class);
        assertEquals("Status:disconnected", text(upgrade, R.id.tv_status));
    }

    @Test
    public void withTwoBatteriesTheNoticeClosesTheScreen() throws InterruptedException {
        connect(battery(1), battery(2));
        UpgradeActivity upgrade = open(R.id.btn_upgrade, UpgradeActivity.class);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please make sure only one device is connected", dialogMessage());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.turnLooper(100);
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void leavingTheScreenResumesPolling() throws InterruptedException {
        StandInBattery battery = battery(1);
        UpgradeActivity upgrade = openWithOneBattery(battery);
        battery.soc = 77;
        StartApp.turnLooper(2500);
        assertEquals("50%", text(main, R.id.soc));
        close(upgrade);
        await(() -> text(main, R.id.soc).equals("77%"));
    }
}

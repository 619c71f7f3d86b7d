/*
 * Sends a firmware image chosen by the user to one connected BLE device through the
 * BluetoothManager singleton. On start it requires exactly one connected address and asks the
 * manager to prepare that device, then shows the token and version reported back through
 * onPrepare. Picking a .bin file splits it into numbered 133-byte packets kept in map, then sends
 * a 16-byte start command. After that, the onProgress listener callback receives each packet index
 * to send. The listener is registered in onCreate and removed in onDestroy, where the upgrade is
 * also stopped.
 */
package no.dorrivex.battery.app.v2.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.wandersnail.ble.EasyBLE;

import com.permissionx.guolindev.PermissionX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.util.BluetoothManager;
import no.dorrivex.battery.app.v2.util.TransUtils;

public class UpgradeActivity extends BaseActivity implements View.OnClickListener, BluetoothManager.BluetoothUpgradeListener {

    private TextView tv_name, tv_mac, tv_version, tv_token, tv_status, btn_upgrade;
    /**
     * Packets keyed by index from 0 to total - 1; rebuilt for each chosen file and read by
     * onProgress.
     */
    private Map<Integer, byte[]> map = new HashMap<>();
    /**
     * Number of packets in map, used as the denominator of the progress percentage.
     */
    private int total;
    private String macAddress;
    /**
     * Payload bytes per packet; each packet adds a four-byte header and a one-byte checksum,
     * giving 133 bytes.
     */
    private static final int PACK = 128;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        initView();
        BluetoothManager.getInstance().registerUpgradeListener(this);
        List<String> list = BluetoothManager.getInstance().getAllConnectedAddress();
        // With no device the labels are blanked and macAddress stays null; the screen stays open
        // but prepareUpgrade is not called.
        if (list.isEmpty()) {
            tv_status.setText("Status:disconnected");
            tv_mac.setText("Mac:");
            tv_name.setText("Name:");
        } else if (list.size() > 1) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Notice").setMessage("Please make sure only one device is connected").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create();
            dialog.setCancelable(false);
            dialog.show();
            return;
        } else {
            macAddress = list.get(0);
            tv_status.setText("Status:connected");
            tv_mac.setText("Mac:" + macAddress);
            tv_name.setText("Name:" + EasyBLE.getInstance().getConnection(macAddress).getDevice().getName());
            BluetoothManager.getInstance().prepareUpgrade(macAddress);
        }
        // Read access to storage is requested with no callback; the picker result is handled in
        // onActivityResult whether or not it was granted.
        PermissionX.init(activity).permissions(Manifest.permission.READ_EXTERNAL_STORAGE).request(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BluetoothManager.getInstance().stopUpgrade(macAddress);
        BluetoothManager.getInstance().unregisterUpgradeListener(this);
    }


    private void initView() {
        tv_name = findViewById(R.id.tv_name);
        tv_mac = findViewById(R.id.tv_mac);
        tv_version = findViewById(R.id.tv_version);
        tv_token = findViewById(R.id.tv_token);
        tv_status = findViewById(R.id.tv_status);
        btn_upgrade = findViewById(R.id.btn_upgrade);
        btn_upgrade.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upgrade:
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Request code 1024 is matched in onActivityResult; the picker accepts any MIME
                // type, and the .bin check happens on the display name afterwards.
                startActivityForResult(intent, 1024);
                break;
        }
    }

    @Override
    public void onDisconnected(String address) {
        // A dropped link stops the transfer and clears the five info labels, including the token
        // and version shown by onPrepare.
        BluetoothManager.getInstance().stopUpgrade(macAddress);
        tv_status.setText("Status:disconnected");
        tv_mac.setText("Mac:");
        tv_name.setText("Name:");
        tv_token.setText("Token:");
        tv_version.setText("Version:");
    }

    @Override
    public void onPrepare(String token, String version) {
        tv_token.setText("Token:" + token);
        tv_version.setText("Version:" + version);
    }

    @Override
    public void onProgress(int fragment) {
        // Percent of packets sent once this one goes out, truncated: with total 3, index 0 gives
        // 33 and index 2 gives 100.
        int progress = (int) (((float) fragment + 1) / (float) total * 100);
        tv_status.setText("Upgrading..." + progress + "%");
        // Sending is driven by these callbacks; this activity never loops over map itself.
        BluetoothManager.getInstance().send(macAddress, map.get(fragment));
    }

    @Override
    public void onFailed(String msg) {
        showDialog(msg);
    }

    private byte[] getLast(File file) {
        byte[] bytes = new byte[6];
        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(file, "r");
            rf.seek(rf.length() - 6);
            while (rf.read(bytes) != -1) {
                for (int i = 0; i < bytes.length; i++) {
                    Log.d("4345345", "byte" + i + "=========" + bytes[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1024) {
                byte[] bytes = handleOpenDocumentAction(data);
                // Read after prepareUpgrade has run; its first four bytes go into the start
                // command.
                byte[] token = BluetoothManager.getInstance().getToken();
                // This is null when the chosen name does not end in .bin or the file can't be
                // read.
                if (bytes == null) {
                    return;
                }

                // Example: a 300-byte file gives fragment 2 and rest 44, so total is 3: two full
                // packets and one partial.
                int rest = bytes.length % PACK;
                int fragment = bytes.length / PACK;
                total = rest == 0 ? fragment : fragment + 1;
                // Packets from an earlier file are dropped so no stale index survives.
                map.clear();
                for (int i = 0; i < fragment; i++) {
                    // Layout: byte 0 is 0x40, byte 1 is 1, bytes 2-3 hold the index high byte
                    // first, bytes 4-131 the payload and byte 132 the checksum.
                    byte[] temp = new byte[133];
                    temp[0] = (byte) 0x40;
                    temp[1] = 1;
                    // Shift binds tighter than &, so this is (i >> 8) & 0xff; index 300 becomes
                    // 0x01, 0x2C.
                    temp[2] = (byte) (i >> 8 & 0xff);
                    temp[3] = (byte) (i & 0xff);
                    System.arraycopy(bytes, i * PACK, temp, 4, PACK);
                    byte checkSum = 0;
                    // Checksum is the sum of the first 132 bytes with byte overflow, that is
                    // modulo 256; a sum of 0x1F3 stores 0xF3.
                    for (int j = 0; j < temp.length - 1; j++) {
                        checkSum += temp[j];
                    }
                    temp[temp.length - 1] = checkSum;
                    System.out.println(TransUtils.bytes2hex(temp));
                    map.put(i, temp);
                }
                if (rest != 0) {
                    byte[] temp = new byte[133];
                    temp[0] = (byte) 0x40;
                    temp[1] = 1;
                    temp[2] = (byte) (fragment >> 8 & 0xff);
                    temp[3] = (byte) (fragment & 0xff);
                    // Only rest bytes are copied and the remaining payload keeps its zero default,
                    // so with rest 44 bytes 48-131 are zero and still count in the checksum.
                    System.arraycopy(bytes, fragment * PACK, temp, 4, rest);
                    byte checkSum = 0;
                    for (int j = 0; j < temp.length - 1; j++) {
                        checkSum += temp[j];
                    }
                    temp[temp.length - 1] = checkSum;
                    map.put(fragment, temp);
                }
                // Start command: bytes 2-7 repeat the last six bytes of the file, bytes 8-11 stay
                // zero and bytes 12-15 take the token. It goes out only after map is complete, so
                // onProgress can find every packet.
                byte[] command = new byte[16];
                command[0] = (byte) 0x40;
                command[1] = 0x00;
                command[2] = bytes[bytes.length - 6];
                command[3] = bytes[bytes.length - 5];
                command[4] = bytes[bytes.length - 4];
                command[5] = bytes[bytes.length - 3];
                command[6] = bytes[bytes.length - 2];
                command[7] = bytes[bytes.length - 1];
                command[12] = token[0];
                command[13] = token[1];
                command[14] = token[2];
                command[15] = token[3];
                BluetoothManager.getInstance().send(macAddress, command,true);
            }
        }
    }

    private byte[] handleOpenDocumentAction(Intent resultData) {
        byte[] bytes = null;
        Uri uri = resultData.getData();
        try {
            // Only the display name is checked; if the cursor is null or has no row, the file is
            // read without the .bin test.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String fileId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                    String fileNamePartWithExt = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    // The comparison ignores case, so a name ending in .BIN also passes.
                    if (!fileNamePartWithExt.toLowerCase().endsWith(".bin")) {
                        cursor.close();
                        showDialog("Not bin file!");
                        return null;
                    }
                }
                cursor.close();
            }
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                // available() may give less than the whole file, so the stream is read to its end.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = inputStream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                bytes = out.toByteArray();
            }
        } catch (Exception e) {
            // Errors are only logged, and the result is then null.
            e.printStackTrace();
        }
        return bytes;
    }

    private void showDialog(String content) {
        // Shared by the .bin check and onFailed; OK only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(content).setPositiveButton("OK", null).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}

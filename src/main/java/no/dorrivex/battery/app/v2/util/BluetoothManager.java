/*
 * Keeps one shared manager that uses EasyBLE to scan for, connect to and poll battery devices,
 * turns their replies into BatteryData and fans events out to three listener lists. A device is
 * reported connected only after its write and notify characteristics are found and notifications
 * are enabled. A 2 s timer then sends the first request; a command "90" reply is parsed and
 * followed 100 ms later by the second request, whose "82" reply fills cells, current, temperature
 * and status. Notifications are moved to the main thread and assembled per address into ':'…'~'
 * frames; in upgrade mode they are decrypted and reported to upgrade listeners instead.
 */
package no.dorrivex.battery.app.v2.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionConfiguration;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.EventObserver;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilder;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.WriteCharacteristicBuilder;
import cn.wandersnail.ble.WriteOptions;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;
import cn.wandersnail.ble.callback.ReadRssiCallback;
import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;
import cn.wandersnail.commons.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.bean.BatteryData;

/**
 * 蓝牙管理类
 * 1.负责连接和读取蓝牙信息；
 * 2.返回的信息以BatteryData的格式通过监听器进行分发；
 * 3.实现代码隔离，其它模块只需要使用此类即可获取所有需要的数据和操作；
 */
public final class BluetoothManager implements EventObserver {

    // 蓝牙广播特征值（服务）
    private static final UUID NOTIFY_SERVICE_UUID = UUID.fromString("00008000-0000-1000-8000-57616c6b697a");
    // 蓝牙广播特征值（值）
    private static final UUID NOTIFY_UUID = UUID.fromString("00008002-0000-1000-8000-57616c6b697a");

    // 蓝牙接收特征值（服务）
    private static final UUID WRITE_SERVICE_UUID = UUID.fromString("00008000-0000-1000-8000-57616c6b697a");
    // 蓝牙接收特征值（值）
    private static final UUID WRITE_UUID = UUID.fromString("00008001-0000-1000-8000-57616c6b697a");

    // 单例模式
    private volatile static BluetoothManager bluetoothManager = null;

    /**
     * Interval in milliseconds of the state timer started in the constructor: the adapter state is
     * pushed to BluetoothListener every 500 ms, with the first push at once.
     */
    private static final long REFRESH_STATE_PERIOD = 500;
    /**
     * Polling interval in milliseconds for the data timer: every 2000 ms refreshDataNow asks each
     * connected device for the first frame, and the first run has no delay.
     */
    private static final long GET_DATA_PERIOD = 2000;

    /**
     * Created by the constructor only when an adapter exists, and cancelled and nulled by
     * release().
     */
    private Timer stateTimer;
    /**
     * One timer serves all connected devices; null means no polling is running, which
     * startDataTimer checks so that it never schedules a second timer.
     */
    private Timer dataTimer;
    /**
     * Set when a device finishes setup in notifyDeviceConnected and cleared on any connect
     * failure; registerDataListener uses it to replay the latest data to a newly added listener.
     */
    private String lastConnectAddress;
    /**
     * Handler on the main looper; work from the timers and BLE callbacks is posted here so that
     * listeners, the maps and the frame buffers are used from the main thread.
     */
    private Handler mainThreadHandler;

    // 扫描到的设备列表
    private final List<Device> scanDeviceList = new ArrayList<>();
    /**
     * Last known RSSI per address, first filled from scan results in newDevice and then updated by
     * the reads that refreshDataNow queues while a device is connected.
     */
    final private HashMap<String, Integer> deviceRssiMap;
    // 自定义变量表示连接失败的设备地址,key ->  mac, value -> mac
    private Map<String, String> connectFailedMap;

    /**
     * Each of the three lists rejects null and duplicates on register. Data listeners get parsed
     * BatteryData; plain listeners get scan, connection and adapter-state events; upgrade
     * listeners get the results of the upgrade branch of receiveData and disconnects.
     */
    private List<BluetoothDataListener> dataListeners;
    private List<BluetoothListener> listeners;
    private List<BluetoothUpgradeListener> upgradeListeners;
    // 当前是否正在进行扫描, True -> 正在扫描, False -> 没有进行扫描
    private boolean isScanning;
    // 是否属于升级状态, True -> 正在升级, False -> 非升级状态
    private boolean isUpgrade;
    /**
     * Per-address buffer for the frame being assembled, since one frame may span several
     * notifications; getBytes creates it on demand, it is emptied on CONNECTED and removed on
     * DISCONNECTED.
     */
    private Map<String, List<Byte>> bytesMap;
    /**
     * Per-address BatteryData that parseData1 and parseData2 update in place, so listeners receive
     * the same object on each update and values from the first frame are still set when the second
     * frame arrives.
     */
    private Map<String, BatteryData> batteryMap;

    /**
     * Four bytes copied from an upgrade prepare reply; getToken hands out this same array, so a
     * later prepare reply changes what earlier callers hold.
     */
    private byte[] token = new byte[4];
    /**
     * Requests sent as raw bytes through hexStringToBytes: the first goes out on each poll, the
     * second only after a command "90" reply has been parsed.
     */
    public static final String GET_DATA_HEX_1 = "3A3030313033313030304530357E";
    public static final String GET_DATA_HEX_2 = "3A3030303235303030304530337E";
    /**
     * Null on hardware without Bluetooth; the constructor then skips all EasyBLE registration and
     * canUseBluetooth reports false.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Registered with EasyBLE in the constructor and removed in release(); it keeps isScanning in
     * step with the library's scan and routes each result through newDevice.
     */
    private ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {
            isScanning = true;
            // Each new scan starts from an empty list, so the duplicate check in newDevice only
            // applies within one scan.
            scanDeviceList.clear();
            notifyScanStart();
        }

        @Override
        public void onScanStop() {
            isScanning = false;
            notifyScanStop();
        }

        @Override
        public void onScanResult(Device device, boolean connectedBySys) {
            newDevice(device);
        }

        @Override
        public void onScanError(int errorCode, String errMsg) {
            // Scan errors are not forwarded to any listener and leave isScanning unchanged.
            L.d(errMsg);
        }
    };


    // 使用私有的构造方法 -> 单例模式
    private BluetoothManager() {
        // Runs once per singleton instance, from getInstance; every collection is created before
        // the listener and observer are registered, so callbacks find the fields set.
        deviceRssiMap = new HashMap<>();
        connectFailedMap = new HashMap<>();
        dataListeners = new ArrayList<>();
        listeners = new ArrayList<>();
        upgradeListeners = new ArrayList<>();
        isScanning = false;
        bytesMap = new HashMap<>();
        batteryMap = new HashMap<>();
        mainThreadHandler = new Handler(Looper.getMainLooper());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the manager stays passive: no scan listener, no state timer and no
        // observer registration with EasyBLE.
        if (bluetoothAdapter != null) {
            EasyBLE.getInstance().addScanListener(scanListener);
            startListerStateTimer();
            EasyBLE.getInstance().registerObserver(this);
        }

    }

    /**
     * 停止连接所有设备
     */
    public void disconnectAll() {
        // Drops every EasyBLE connection; any DISCONNECTED events that follow clear each device's
        // buffer and data and stop polling once no device is left connected.
        EasyBLE.getInstance().disconnectAllConnections();
    }

    public void disconnect(Device device) {
        EasyBLE.getInstance().disconnectConnection(device);
    }

    /**
     * 连接设备地址为：MAC的设备
     */
    public void connect(String MAC) {

        // 重连之前，移除无法连接的设备信息
        connectFailedMap.remove(MAC);

        L.d("connect:" + MAC);

        L.d("step 1:尝试连接================");
        // The attempt gives up after 8000 ms, each queued request after 1000 ms, and EasyBLE
        // reconnects on its own after a drop; the failure mark was cleared above so
        // getConnectStatus reports the live state of this attempt.
        final ConnectionConfiguration config = new ConnectionConfiguration();
        // 配置连接超时时间
        config.setConnectTimeoutMillis(8000);
        // 配置请求超时时间1秒
        config.setRequestTimeoutMillis(1000);
        // 配置自动重连
        config.setAutoReconnect(true);
        // Progress of the connection is reported later through onConnectionStateChanged.
        EasyBLE.getInstance().connect(MAC, config);

    }

    /**
     * 获取所有的已经连接成功的设备地址
     */
    public List<String> getAllConnectedAddress() {

        // Keeps only the connections whose device reports connected, so connecting or disconnected
        // entries are left out; an empty result is what lets stopDataTimer(false) cancel polling.
        final List<String> result = new ArrayList<>();
        final List<Connection> connections = EasyBLE.getInstance().getConnections();
        for (Connection connection : connections) {
            if (connection.getDevice().isConnected()) {
                result.add(connection.getDevice().getAddress());
            }
        }
        return result;
    }

    /**
     * 代理 -> 代理所有设备的连接状态
     */
    @Observe
    @RunOn(ThreadMode.MAIN)
    @Tag("onConnectionStateChanged")
    @Override
    public void onConnectionStateChanged(final Device device) {

        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", " + "连接状态：" + device.getConnectionState());

        // The RunOn annotation makes EasyBLE deliver this on the main thread, so the map and
        // listener access below shares a thread with receiveData.
        switch (device.getConnectionState()) {
            case DISCONNECTED:
                // A drop discards the half-built frame and the cached BatteryData, so after a
                // reconnect the buffer starts empty and getBatteryData creates a fresh object.
                bytesMap.remove(device.getAddress());
                batteryMap.remove(device.getAddress());
                // Passing false cancels the shared poll timer only when no other device is still
                // connected.
                stopDataTimer(false);
                notifyDeviceDisconnected(device.getAddress());
                break;
            case CONNECTED:
                // Empties any leftover bytes, creating the buffer if needed, before frames from
                // this link arrive.
                getBytes(device.getAddress()).clear();
                break;

            case CONNECTING:
                // Called without a post because this method already runs on the main thread.
                notifyDeviceConnecting(device.getAddress());
                break;
            case SERVICE_DISCOVERED:

                // Setup only succeeds once the connection, its GATT, the write service and
                // characteristic and the notify service and characteristic are all found; at the
                // first missing one the device is marked failed, disconnected and reported, and
                // nothing is enabled.
                final Connection connection = EasyBLE.getInstance().getConnection(device);
                if (connection == null) {
                    connectFail(device.getAddress());
                    return;
                }

                if (connection.getGatt() == null) {
                    connectFail(device.getAddress());
                    return;
                }

                BluetoothGattService writeService = connection.getGatt().getService(WRITE_SERVICE_UUID);
                if (writeService == null) {
                    connectFail(device.getAddress());
                    return;
                }
                BluetoothGattCharacteristic writeCharacteristic = writeService.getCharacteristic(WRITE_UUID);
                if (writeCharacteristic == null) {
                    connectFail(device.getAddress());
                    return;
                }

                BluetoothGattService notifyService = connection.getGatt().getService(NOTIFY_SERVICE_UUID);
                if (notifyService == null) {
                    connectFail(device.getAddress());
                    return;
                }

                BluetoothGattCharacteristic notifyCharacteristic = notifyService.getCharacteristic(NOTIFY_UUID);
                if (notifyCharacteristic == null) {
                    connectFail(device.getAddress());
                    return;
                }

                // 开启通知以接收设备数据
                RequestBuilderFactory factory = new RequestBuilderFactory();
                // Enabling notifications on the notify characteristic is what makes
                // onCharacteristicChanged receive replies; polling starts and the device is
                // reported connected only from the success callback, so listeners hear of the
                // connection only once data can flow.
                RequestBuilder<NotificationChangeCallback> builder = factory.getSetNotificationBuilder(NOTIFY_SERVICE_UUID, NOTIFY_UUID, true);
                builder.setCallback(new NotificationChangeCallback() {
                    @Override
                    public void onNotificationChanged(Request request, boolean isEnabled) {
                        // startDataTimer does nothing if a timer already runs, so a second device
                        // that finishes setup joins the existing poll.
                        startDataTimer();
                        notifyDeviceConnected(device.getAddress());
                    }

                    @Override
                    public void onRequestFailed(Request request, int failType, Object value) {
                        // 如果监听失败的话 -> 那么设备视为连接失败
                        connectFail(device.getAddress());
                    }
                });
                Request request = builder.build();
                request.execute(connection);

                // A larger MTU is requested after the notification request; send() sizes its
                // packets from connection.getMtu(), so until this succeeds writes are split at
                // whatever MTU is current. A failed request is ignored and the link stays up.
                connection.execute(new RequestBuilderFactory().getChangeMtuBuilder(503).setCallback(new MtuChangeCallback() {
                    @Override
                    public void onMtuChanged(Request request, int mtu) {
                        Log.d("EasyBLE", "MTU修改成功，新值：" + mtu);
                    }
                    @Override
                    public void onRequestFailed(Request request, int failType, Object value) {

                    }
                }).build());

                break;
        }
    }

    /**
     * 代理 -> 代理所有设备的接收到的数据
     */
    @Override
    public void onCharacteristicChanged(final Device device, final UUID service,
                                        final UUID characteristic, final byte[] value) {

        // This callback has no RunOn annotation, so the bytes are posted to the main thread to
        // keep frame assembly and the maps on one thread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                receiveData(device, value);
            }
        });

    }

    /**
     * 代理 -> 代理所有设备的发送完成的数据
     */
    @Override
    public void onCharacteristicWrite(Request request, byte[] value) {
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", " + "成功写入：" + StringUtils.toHex(value, " "));
        // Each completed write, polling requests included, is passed to
        // BluetoothListener.onSendSuccess on the main thread.
        notifySendSuccess(value);
    }

    /**
     * 接收到数据
     */
    private void receiveData(Device device, byte[] value) {
        // Null payloads are ignored; otherwise isUpgrade chooses between the upgrade reply decoder
        // and the ':'…'~' frame assembler, so polling frames are not parsed while an upgrade runs.
        if (value != null) {

            if (isUpgrade) {

                // 代表当前处于升级状态 isUpgrade == true
                value = AES.decrypt(value);
                if (value == null || value.length < 2) {
                    return;
                }

                System.out.println("upgradeData:" + TransUtils.bytes2hex(value));
                // 表示正常返回
                if (value[0] == (byte)0xFC) {
                    // A prepare reply needs at least 10 bytes: bytes 2 to 5 become the shared
                    // token and bytes 8 and 9 the device type, both passed to onPrepare as
                    // produced by TransUtils.bytes2hex; bytes 6 and 7 are not read.
                    if (value[1] == 0x0 && value.length >= 10) {
                        token[0] = value[2];
                        token[1] = value[3];
                        token[2] = value[4];
                        token[3] = value[5];
                        byte[] deviceType = new byte[2];
                        deviceType[0] = value[8];
                        deviceType[1] = value[9];
                        for (BluetoothUpgradeListener listener : upgradeListeners) {
                            if (listener != null) {
                                listener.onPrepare(TransUtils.bytes2hex(token), TransUtils.bytes2hex(deviceType));
                            }
                        }
                    }
                }// 表示异常返回
                else if (value[0] == (byte)0xBF) {
                    // 表示 -> 升级包传输阶段的异常，需要做出相应的错误处理
                    if (value[1] == 0x0 && value.length >= 3) {
                        // Only error codes 1, 2 and 3 map to a message; any other code leaves
                        // message null, TextUtils.isEmpty then holds and no onFailed call is made.
                        String message = null;
                        if (value[2] == 0x01) {
                            message = "Device preparation failed!";
                        } else if (value[2] == 0x02) {
                            message = "Device type mismatch!";
                        } else if (value[2] == 0x03) {
                            message = "File length error!";
                        }

                        if (!TextUtils.isEmpty(message)) {
                            for (BluetoothUpgradeListener listener : upgradeListeners) {
                                if (listener != null) {
                                    listener.onFailed(message);
                                }
                            }
                        }

                    }// 表示升级包正在传输 -> 并且返回进度
                    else if (value[1] == 0x2 && value.length >= 4) {
                        // Bytes 2 and 3 go into the low half of a four-byte array whose first two
                        // bytes stay zero, so the number parsed in base 16 comes from those two
                        // bytes alone, high byte first.
                        byte[] progress = new byte[4];
                        progress[2] = value[2];
                        progress[3] = value[3];
                        for (BluetoothUpgradeListener listener : upgradeListeners) {
                            if (listener != null) {
                                listener.onProgress(Integer.parseInt(TransUtils.bytes2hex(progress), 16));
                            }
                        }
                    }
                }

            } else {

                // Each device has its own buffer, so notifications from several batteries arriving
                // in turn do not mix.
                List<Byte> bytes = getBytes(device.getAddress());

                // Bytes are appended one at a time, so a frame may begin partway through one
                // notification and end in a later one, and one notification may hold the end of
                // one frame and the start of the next.
                for (int i = 0; i < value.length; i++) {
                    bytes.add(value[i]);

                    // 一帧数据以':'开头，以'~'结尾
                    if (bytes.size() == 1) {

                        // The buffer must open with ':'; any other first byte is dropped at once,
                        // which skips noise until the next ':'. Example: the bytes 'x', ':', '0'
                        // leave the buffer as ":0".
                        if (bytes.get(0) != ':') {
                            bytes.clear();
                        }

                    } else if (bytes.get(bytes.size() - 1) == '~') {

                        // Reaching '~' closes the frame; its bytes are copied out and read as
                        // UTF-8 text so that fields can be cut out by character index.
                        byte[] bytesAll = new byte[bytes.size()];
                        for (int m = 0; m < bytesAll.length; m++) {
                            bytesAll[m] = bytes.get(m);
                        }

                        String receivedString = new String(bytesAll, StandardCharsets.UTF_8);
                        // 只有长度校验通过才进行解析
                        int length = -1;
                        // Characters 7 to 10 hold the frame's total length as four hex digits,
                        // counting the ':' and '~'; a frame shorter than 11 characters, or one
                        // with non-hex text there, keeps length at -1 and fails the check.
                        // Example: a 130-character frame must carry "0082" there.
                        if (receivedString.length() >= 11) {
                            try {
                                length = Integer.parseInt(receivedString.substring(7, 11), 16);
                            } catch (NumberFormatException e) {
                                length = -1;
                            }
                        }
                        // Frames whose declared and real lengths differ are dropped, but the
                        // buffer is still cleared below so the next ':' starts a new frame.
                        if (length == receivedString.length()) {

                            // batteryInfo 和 Cell信息是要单独返回
                            String commandNumber = receivedString.substring(3, 5);
                            // Characters 3 and 4 name the command. A "90" reply is parsed and then
                            // sets off the second request 100 ms later; an "82" reply completes
                            // the pair. Other commands that pass the length check only reach the
                            // debug file.
                            if ("90".equals(commandNumber)) {

                                // 对数据进行分发
                                notifyDataChanged(parseData1(device.getAddress(), receivedString));

                                // 请求第二次数据
                                mainThreadHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // send() checks the connection again, so if the device
                                        // dropped within the 100 ms nothing is written.
                                        send(device.getAddress(), hexStringToBytes(GET_DATA_HEX_2));
                                    }
                                }, 100);

                            } else if ("82".equals(commandNumber)) {

                                // 对数据进行分发
                                notifyDataChanged(parseData2(device.getAddress(), receivedString));
                            }

                            // 写入到文件中去
                            DebugUtils.writeToFile("recv:[" + device.getAddress() + "]" + receivedString);

                        }

                        // Cleared after every '~', whether or not the frame was used.
                        bytes.clear();

                    }
                }
            }
        }
    }

    /**
     * 获取接收到的数据列表
     *
     * @param macAddress
     * @return
     */
    private List<Byte> getBytes(String macAddress) {
        // Creates and stores an empty buffer on first use, so callers can append without a null
        // check.
        List<Byte> bytes = bytesMap.get(macAddress);
        if (bytes == null) {
            bytes = new ArrayList<>();
            bytesMap.put(macAddress, bytes);
        }
        return bytes;
    }

    /**
     * 获取所有的BatteryData
     */
    public BatteryData getBatteryData(String MAC) {

        // Like getBytes, a lookup for an unknown address creates and stores an empty BatteryData,
        // so asking about a device that never sent data adds an entry to batteryMap.
        BatteryData batteryData = batteryMap.get(MAC);
        if (batteryData == null) {
            batteryData = new BatteryData();
            batteryMap.put(MAC, batteryData);
        }

        return batteryData;
    }

    /**
     * 1 第一命令帧-电压电流 0x90
     * :30 30 30 31 32 30 39 30 30 30 32 53 32 30 34 33 30 30 30
     * 5E 30 30 30 30 30 31 30 31 30 31 30 31 30 31 30 31 30 30 30 30 31 30 32 30 31 46 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 36 43 32 30 31 31 34 46 45 31 30 30 30 30 30 30 30 42 31 45 38 33 30 30 33 30 31 39 33 38 44 44 34 30
     * ~
     */
    private BatteryData parseData1(String MAC, String receivedString) {

        // Updates the shared per-address object in place; if parsing fails the exception is
        // printed, designCapacity keeps its previous value, and the object is still returned and
        // sent to listeners.
        BatteryData batteryData = getBatteryData(MAC);
        batteryData.address = MAC;

        try {
            // 设计容量Ah(bit)(2byte),（低MSB）
            String capacityString = receivedString.substring(23, 27);
            // Characters 23 to 26 are four hex digits holding ten times the capacity. Example:
            // "01F4" is 500, giving designCapacity 50.0.
            long capacity = Long.parseLong(capacityString, 16);
            // 此时获取到的是10倍于当前的容量大小的
            batteryData.designCapacity = capacity / 10.0;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return batteryData;
    }

    /**
     * 2 第二命令帧-电池单体电压、倍率、温度 0x82
     */
    private BatteryData parseData2(String MAC, String receivedString) {

        // Each field has its own try block, so a short or malformed frame only loses the fields it
        // lacks; those keep their previous values, which still feed the voltage and current worked
        // out below.
        BatteryData batteryData = getBatteryData(MAC);
        batteryData.address = MAC;
        try {
            String cell1 = receivedString.substring(25, 29);
            // Cells 1 to 16 follow each other as four hex digits each, from character 25 to 88.
            // Example: "0CE4" is 3300, which the voltage sum below scales by 1/1000 to 3.3.
            batteryData.cell1 = Long.parseLong(cell1, 16);
            L.d("cell1:" + cell1 + "-" + batteryData.cell1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell2 = receivedString.substring(29, 33);
            batteryData.cell2 = Long.parseLong(cell2, 16);
            L.d("cell2:" + cell2 + "-" + batteryData.cell2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell3 = receivedString.substring(33, 37);
            batteryData.cell3 = Long.parseLong(cell3, 16);
            L.d("cell3:" + cell3 + "-" + batteryData.cell3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell4 = receivedString.substring(37, 41);
            batteryData.cell4 = Long.parseLong(cell4, 16);
            L.d("cell4:" + cell4 + "-" + batteryData.cell4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell5 = receivedString.substring(41, 45);
            batteryData.cell5 = Long.parseLong(cell5, 16);
            L.d("cell5:" + cell5 + "-" + batteryData.cell5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell6 = receivedString.substring(45, 49);
            batteryData.cell6 = Long.parseLong(cell6, 16);
            L.d("cell6:" + cell6 + "-" + batteryData.cell6);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell7 = receivedString.substring(49, 53);
            batteryData.cell7 = Long.parseLong(cell7, 16);
            L.d("cell7:" + cell7 + "-" + batteryData.cell7);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell8 = receivedString.substring(53, 57);
            batteryData.cell8 = Long.parseLong(cell8, 16);
            L.d("cell8:" + cell8 + "-" + batteryData.cell8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell9 = receivedString.substring(57, 61);
            batteryData.cell9 = Long.parseLong(cell9, 16);
            L.d("cell9:" + cell9 + "-" + batteryData.cell9);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell10 = receivedString.substring(61, 65);
            batteryData.cell10 = Long.parseLong(cell10, 16);
            L.d("cell10:" + cell10 + "-" + batteryData.cell10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell11 = receivedString.substring(65, 69);
            batteryData.cell11 = Long.parseLong(cell11, 16);
            L.d("cell11:" + cell11 + "-" + batteryData.cell11);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell12 = receivedString.substring(69, 73);
            batteryData.cell12 = Long.parseLong(cell12, 16);
            L.d("cell12:" + cell12 + "-" + batteryData.cell12);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell13 = receivedString.substring(73, 77);
            batteryData.cell13 = Long.parseLong(cell13, 16);
            L.d("cell13:" + cell13 + "-" + batteryData.cell13);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell14 = receivedString.substring(77, 81);
            batteryData.cell14 = Long.parseLong(cell14, 16);
            L.d("cell14:" + cell14 + "-" + batteryData.cell14);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cell15 = receivedString.substring(81, 85);
            batteryData.cell15 = Long.parseLong(cell15, 16);
            L.d("cell15:" + cell15 + "-" + batteryData.cell15);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Cell 16 ends at character 88; the charge and discharge currents follow from
            // character 89.
            String cell16 = receivedString.substring(85, 89);
            batteryData.cell16 = Long.parseLong(cell16, 16);
            L.d("cell16:" + cell16 + "-" + batteryData.cell16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String currentIn = receivedString.substring(89, 93);
            // Both currents are stored raw as separate magnitudes; workStatus decides below which
            // one is used, and it is then divided by 100.
            batteryData.inCurrent = Long.parseLong(currentIn, 16);
            L.d("inCurrent:" + currentIn + "-" + batteryData.inCurrent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String currentOut = receivedString.substring(93, 97);
            batteryData.outCurrent = Long.parseLong(currentOut, 16);
            L.d("outCurrent:" + currentOut + "-" + batteryData.outCurrent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String temperature = receivedString.substring(97, 99);
            // Two hex digits with an offset of 40: "41" is 65 and is stored as 25, while "00"
            // gives -40.
            batteryData.temperature = Long.parseLong(temperature, 16) - 40L;
            L.d("temperature:" + temperature + "-" + batteryData.temperature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String workStateString = receivedString.substring(105, 109);
            // Four hex digits at characters 105 to 108; characters 99 to 104 are not read here.
            batteryData.workStatus = Long.parseLong(workStateString, 16);
            L.d("workStatus:" + workStateString + "-" + batteryData.workStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String cycleCountString = receivedString.substring(115, 119);
            // Characters 115 to 118; characters 109 to 114 are not read here.
            batteryData.cycleCount = Long.parseLong(cycleCountString, 16);
            L.d("cycleCount:" + cycleCountString + "-" + batteryData.cycleCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String socString = receivedString.substring(123, 125);
            // Only two hex digits, characters 123 and 124, so the parsed value lies in 0 to 255.
            batteryData.soc = Long.parseLong(socString, 16);
            L.d("soc:" + socString + "-" + batteryData.soc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 电压值 = 单节电芯电压值之和
        batteryData.voltage = batteryData.cell1/1000.0 + batteryData.cell2/1000.0 + batteryData.cell3/1000.0 +
                batteryData.cell4/1000.0 + batteryData.cell5/1000.0 + batteryData.cell6/1000.0 +
                batteryData.cell7/1000.0 + batteryData.cell8/1000.0 + batteryData.cell9/1000.0 +
                batteryData.cell10/1000.0 + batteryData.cell11/1000.0 + batteryData.cell12/1000.0 +
                batteryData.cell13/1000.0 + batteryData.cell14/1000.0 + batteryData.cell15/1000.0 +
                batteryData.cell16/1000.0;

        // Writing workStatus as hex and parsing it back gives the same number as an int; bit 0 is
        // tested before bit 1, so a status of 3 counts as charging.
        int operatorStatus = Integer.parseInt(Long.toHexString(batteryData.workStatus).toUpperCase(), 16);
        // In_status = 1 代表电池正在充电，Out_status = 2 代表电池正在放电
        int flag = 0;
        double currentValue = 0;
        if ((operatorStatus & 0x01) == 1) {
            flag = 1;
            currentValue = batteryData.inCurrent;
            // in为正数
            batteryData.current = currentValue;
        } else if ((operatorStatus & 0x02) == 2) {
            flag = -1;
            currentValue = batteryData.outCurrent;
            // out为负数
            batteryData.current = -currentValue;
        } else {
            flag = 0;
            currentValue = 0;
            batteryData.current = 0;
        }

        // Both the magnitude and the signed current are divided by 100. Example: inCurrent 1500
        // with bit 0 set gives current 15.0; with sixteen cells of 3300 the voltage is 52.8, the
        // power 792.0, and the strings become "+15.0 A" and "+792.00 W".
        currentValue /= 100;
        batteryData.current /= 100;
        // Power uses the unsigned magnitude, so the sign lives only in the prefixes added below
        // and in batteryData.current.
        double powerValue = batteryData.voltage * currentValue;

        // 计算功率
        String currentStr = String.format("%.1f A", currentValue);
        String powerStr = String.format("%.2f W", powerValue);
        // With neither status bit set both values are 0 and no prefix is added, giving "0.0 A" and
        // "0.00 W".
        if (flag == 1) {
            currentStr = "+" + currentStr;
            powerStr = "+" + powerStr;
        } else if (flag == -1) {
            currentStr = "-" + currentStr;
            powerStr = "-" + powerStr;
        }

        batteryData.currentStr = currentStr;
        batteryData.powerStr = powerStr;

        return batteryData;
    }

    /**
     * 二进制转十进制
     *
     * @param binaryStr
     * @return
     */
    public static int parseBCDCode(String binaryStr) {
        // Reads the string in base 2, so "1010" gives 10; any character other than 0 or 1 makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(binaryStr, 2);
    }

    /**
     * 根据BLE的特征值写入数据
     *
     * @param data 需要写入的数据
     */
    public void send(String MAC, final byte[] data, boolean isEnCode) {

        // Nothing happens when EasyBLE has no connection for the address or it is not connected,
        // so callers may send without checking first; with isEnCode true the bytes passed on are
        // AES.encrypt's result, while the debug file still gets the plain input.
        final Connection connection = EasyBLE.getInstance().getConnection(MAC);
        if (connection != null && connection.getDevice().isConnected()) {
            Log.d("EasyBLE", "开始写入");
            RequestBuilderFactory factory = new RequestBuilderFactory();
            WriteCharacteristicBuilder builder = factory.getWriteCharacteristicBuilder(WRITE_SERVICE_UUID, WRITE_UUID, isEnCode ? AES.encrypt(data) : data);
            int writeType;
            // Write without response is used when the characteristic advertises it; otherwise an
            // acknowledged write is used.
            if (connection.hasProperty(WRITE_SERVICE_UUID, WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            } else {
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            }

            // Long payloads are split into packets of MTU minus 3 bytes, for example 500 bytes
            // after a successful change to an MTU of 503.
            builder.setWriteOptions(new WriteOptions.Builder()
                    // 设置数据分包时每一包的大小，通常为MTU（请求写入调节MTU）减3
                    .setPackageSize(connection.getMtu() - 3)
                    // 设置分包中每包数据的写入间隔
                    .setPackageWriteDelayMillis(5)
                    // 每个请求之间的写入间隔，注意请求的定义：在连接状态下执行的一个写入操作，每包数据也是一个写入请求
                    .setRequestWriteDelayMillis(10)
                    // 设置是否等待请求的写入结果
                    .setWaitWriteResult(true)
                    // 设置特征写入类型
                    .setWriteType(writeType)
                    .build());

            Request request = builder.build();
            request.execute(connection);
            // bytesToHexString returns null for an empty array, which then appears in the text as
            // "null".
            DebugUtils.writeToFile("send:[" + MAC + "]" + bytesToHexString(data));

        }
    }

    /**
     * Sends without encryption; the polling requests go through here.
     */
    public void send(String MAC, final byte[] data) {
        send(MAC, data, false);
    }

    /**
     * isConnected, isDisconnected and isConnecting each return false when EasyBLE holds no
     * connection for the address, so an unknown device passes none of these checks.
     */
    public boolean isConnected(String MAC) {
        Connection connection = EasyBLE.getInstance().getConnection(MAC);
        if (connection == null) return false;
        return connection.getDevice().isConnected();
    }

    public boolean isDisconnected(String address) {
        Connection connection = EasyBLE.getInstance().getConnection(address);
        if (connection == null) return false;
        return connection.getDevice().isDisconnected();
    }

    public boolean isConnecting(String MAC) {
        Connection connection = EasyBLE.getInstance().getConnection(MAC);
        if (connection == null) return false;
        return connection.getDevice().isConnecting();
    }

    /**
     * 获取设备的连接状态
     */
    public String getConnectStatus(Context context, Device device) {

        // A recorded failure wins over any live state; the states are then tested in the order
        // connecting, connected, disconnected, and the empty string is returned when EasyBLE has
        // no connection or none of the three holds.
        String connectStatus = "";

        // 1.首先判断是否为连接失败的设备 -> 直接返回“连接失败”
        if (connectFailedMap.containsKey(device.getAddress())) {
            return context.getResources().getString(R.string.connect_fail);
        }


        Connection connection = EasyBLE.getInstance().getConnection(device);
        if (connection == null) return connectStatus;
        if (connection.getDevice().isConnecting()) {
            connectStatus = context.getResources().getString(R.string.connecting);
        } else if (connection.getDevice().isConnected()) {
            connectStatus = context.getResources().getString(R.string.connected);
        } else if (connection.getDevice().isDisconnected()) {
            connectStatus = context.getResources().getString(R.string.disconnected);
        }

        return connectStatus;

    }

    /**
     * 注册、移除监听器[订阅者]
     */
    public void registerDataListener(final BluetoothDataListener listener) {
        // A new listener at once gets, on the main thread, the BatteryData of the last device that
        // finished setup; if no frame has been parsed yet this is an empty object, since
        // getBatteryData creates one.
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
            // 添加的时候，如果有最后一次连接地址，那么再刷新一遍
            if (!TextUtils.isEmpty(lastConnectAddress)) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.notifyData(getBatteryData(lastConnectAddress));
                    }
                });
            }
        }

    }

    /**
     * isDirect true cancels unconditionally, as release() and prepareUpgrade need; false is the
     * disconnect path and keeps polling while any device is still connected. Nulling the field
     * lets startDataTimer create a new timer later.
     */
    private void stopDataTimer(boolean isDirect) {
        if (dataTimer != null) {

            if (isDirect) {
                L.d("stopDataTimer...");
                dataTimer.cancel();
                dataTimer = null;
            } else {
                if (getAllConnectedAddress().isEmpty()) {
                    L.d("stopDataTimer...");
                    dataTimer.cancel();
                    dataTimer = null;
                }
            }
        }
    }

    /**
     * 开始读取device的值
     * device -> 读取 -> 需要读取的一系列的值
     */
    private void startDataTimer() {

        // The null check keeps a single timer across repeated calls from each device that finishes
        // setup or from stopUpgrade; the first poll runs immediately, then every GET_DATA_PERIOD
        // ms on the Timer's own thread.
        if (dataTimer == null) {

            L.d("startDataTimer...");

            dataTimer = new Timer();
            dataTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshDataNow();
                }
            }, 0, GET_DATA_PERIOD);

        }

    }

    /**
     * Public, and also run on the Timer's thread; for each connected address it queues an RSSI
     * read and then the first data request, whose reply in receiveData sets off the second
     * request.
     */
    public void refreshDataNow() {
        // 获取当前直连的设备地址
        List<String> currentLinkedList = getAllConnectedAddress();
        for (String address : currentLinkedList) {

            // 做RSSI的刷新
            RequestBuilder<ReadRssiCallback> rssiBuilder = new RequestBuilderFactory().getReadRssiBuilder();
            rssiBuilder.setCallback(new ReadRssiCallback() {
                @Override
                public void onRssiRead(Request request, int rssi) {
                    // save RSSI
                    deviceRssiMap.put(request.getDevice().getAddress(), rssi);
                }

                @Override
                public void onRequestFailed(Request request, int failType, Object value) {

                }
            });
            // The RSSI callback stores the value under the request's device address for
            // getDeviceRssi; a failed read leaves the previous value in place.
            rssiBuilder.build().execute(EasyBLE.getInstance().getConnection(address));

            send(address, hexStringToBytes(GET_DATA_HEX_1));

        }
    }

    /**
     * 取消注册监听器
     */
    public void unregisterDataListener(BluetoothDataListener listener) {
        if (listener != null) {
            dataListeners.remove(listener);
            L.d("dataListeners:" + dataListeners.size());
        }
    }

    /**
     * 监听器相关的代码
     */
    public void registerListener(final BluetoothListener listener) {
        // The isScanning check is posted to the main thread, so a listener that joins during a
        // scan still gets onStartScan, judged by the flag's value when the post runs.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);

            // 如果当前正在进行扫描
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isScanning) {
                        listener.onStartScan();
                    }
                }
            });

            L.d("listeners:" + listeners.size());
        }
    }

    public void unregisterListener(BluetoothListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            L.d("listeners:" + listeners.size());
        }
    }

    /**
     * Null and duplicates are rejected, as for the other two lists.
     */
    public void registerUpgradeListener(BluetoothUpgradeListener listener) {
        if (listener != null && !upgradeListeners.contains(listener)) {
            upgradeListeners.add(listener);
        }
    }

    public void unregisterUpgradeListener(BluetoothUpgradeListener listener) {
        if (listener != null) {
            upgradeListeners.remove(listener);
        }
    }

    /**
     * 连接失败处理机制
     * 1.添加连接失败设备到列表中(自定义)
     * 2.断开当前设备的连接
     * 3.通知当前设备连接失败
     */
    private void connectFail(String MAC) {
        // 1.添加连接失败设备到列表中(自定义)
        connectFailedMap.put(MAC, MAC);
        // 2.断开当前设备的连接
        EasyBLE.getInstance().disconnectConnection(MAC);
        // 3.通知当前设备连接失败
        notifyDeviceConnectFail(MAC);
    }

    /**
     * 通知设备连接失败
     *
     * @param MAC 连接失败的设备地址
     */
    private void notifyDeviceConnectFail(final String MAC) {

        // Cleared on any failure, whichever device was last connected, so a listener registered
        // afterwards gets no replay until another device finishes setup.
        lastConnectAddress = null;

        // call in main thread
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceConnectFail(MAC);
                }
            }
        });
    }

    /**
     * 在UI线程中通知
     */
    private void notifyDataReceived(final byte[] value) {
        // call in main thread
        mainThreadHandler.post(new Runnable() {
            // Listeners are read inside the posted Runnable, so delivery uses the list as it
            // stands on the main thread when the post runs, not when this method was called.
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDataReceived(value);
                }
            }
        });
    }

    /**
     * 在UI线程中通知
     */
    private void notifySendSuccess(final byte[] value) {
        // call in main thread
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onSendSuccess(value);
                }
            }
        });
    }

    private void notifyDeviceDisconnecting(final String MAC) {
        // call in main thread
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceDisconnecting(MAC);
                }
            }
        });
    }

    /**
     * 通知当前正在进行连接的设备地址
     *
     * @param MAC 当前正在进行连接的设备地址
     */
    private void notifyDeviceConnecting(final String MAC) {
        // 不需要切换到UI线程
        for (BluetoothListener listener : listeners) {
            listener.onDeviceConnecting(MAC);
        }
    }

    /**
     * 通知当前已经断开连接的设备地址
     *
     * @param MAC 当前已经断开连接的设备地址
     */
    private void notifyDeviceDisconnected(final String MAC) {
        // call in main thread
        mainThreadHandler.post(new Runnable() {
            // The register methods refuse null, so both loops call each entry without a null
            // check; the upgrade listeners are told too, so an upgrade in progress learns that the
            // link dropped.
            @Override
            public void run() {
                // 通知UI已经断开连接

                for (BluetoothListener listener : listeners) {
                    listener.onDeviceDisconnected(MAC);
                }
                // 通知升级界面已经断开连接
                for (BluetoothUpgradeListener listener : upgradeListeners) {
                    listener.onDisconnected(MAC);
                }
            }
        });
    }

    /**
     * 通知当前已经连接到的设备地址
     *
     * @param MAC 当前已经连接到的设备地址
     */
    private void notifyDeviceConnected(final String MAC) {

        // Recorded before the post, so registerDataListener can replay this address straight away.
        lastConnectAddress = MAC;

        // call in main thread
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceConnected(MAC);
                }
            }
        });
    }

    private void notifyDataChanged(final BatteryData batteryData) {
        // call in main thread
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each listener receives the shared per-address object, not a copy, so its fields
                // change when the next frame is parsed.
                for (BluetoothDataListener listener : dataListeners) {
                    listener.notifyData(batteryData);
                }
            }
        });
    }

    private void notifyState(int state) {
        for (BluetoothListener listener : listeners) {
            // Reached from the state timer through mainThreadHandler, so it runs on the main
            // thread every 500 ms even when the state has not changed.
            listener.onBluetoothStateRefresh(state);
        }
    }


    /**
     * 释放资源
     */
    public void release() {
        // Cancels both timers, detaches from EasyBLE and releases it, then drops the singleton, so
        // the next getInstance builds a new manager with empty maps and listener lists; listeners
        // registered on this instance are not carried over.
        if (stateTimer != null) {
            stateTimer.cancel();
            stateTimer = null;
        }
        stopDataTimer(true);
        EasyBLE.getInstance().unregisterObserver(this);
        EasyBLE.getInstance().removeScanListener(scanListener);
        EasyBLE.getInstance().release();
        // Clear the static instance
        bluetoothManager = null;
    }

    private void startListerStateTimer() {
        stateTimer = new Timer();
        stateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (bluetoothAdapter != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter state is read when the post runs on the main thread, not
                            // when the timer fired.
                            notifyState(bluetoothAdapter.getState());
                        }
                    });
                }
            }
        }, 0, REFRESH_STATE_PERIOD);
    }

    /**
     * 获取蓝牙管理的单例对象
     *
     * @return
     */
    public static BluetoothManager getInstance() {
        // The whole check runs under the class lock, so threads calling at the same time still get
        // one instance; after release() a later call creates another.
        synchronized (BluetoothManager.class) {
            if (bluetoothManager == null) {
                bluetoothManager = new BluetoothManager();
            }
            return bluetoothManager;
        }
    }

    /**
     * 设备是否具备底层的蓝牙模块
     *
     * @return
     */
    public boolean canUseBluetooth() {
        return bluetoothAdapter != null;
    }

    /**
     * 设备是否支持BlueTooth LE
     * @param context Context
     * @return
     */
    public boolean canUseBluetoothLE(Context context) {
        // Answers from the system feature list, whether or not an adapter exists or is switched
        // on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 是否可以使用蓝牙
     *
     * @return
     */
    public boolean isBluetoothOpened() {
        // Needs an adapter, an initialised EasyBLE and Bluetooth switched on; open() and
        // startLeScan both rely on this check.
        return canUseBluetooth() && EasyBLE.getInstance().isInitialized() && EasyBLE.getInstance().isBluetoothOn();
    }

    /**
     * 关闭蓝牙
     */
    public void close() {
        L.d("close...");
        bluetoothAdapter.disable();
    }

    /**
     * 关闭蓝牙扫描
     */
    public void stopLeScan() {
        // isScanning is cleared here as well as in scanListener.onScanStop, so startLeScan may
        // begin a new scan straight away.
        if (canUseBluetooth()) {
            L.d("stopScan...");
            EasyBLE.getInstance().stopScan();
            notifyScanStop();
            isScanning = false;
        }
    }

    /**
     * Called both from scanListener.onScanStop and from stopLeScan.
     */
    private void notifyScanStop() {
        // 通知界面对蓝牙扫描进行刷新
        for (BluetoothListener listener : listeners) {
            listener.onStopScan();
        }
    }

    /**
     * 扫描到新设备
     */
    private void notifyDeviceAdded(Device bluetoothDevice) {
        // Called from newDevice only for a device not yet in this scan's list.
        for (BluetoothListener listener : listeners) {
            listener.onScanBluetoothDevice(bluetoothDevice);
        }
    }

    private void newDevice(Device device) {
        // List.contains uses Device.equals, so a device seen again during the same scan is neither
        // added nor reported again and its RSSI is not updated from the later result.
        if (!scanDeviceList.contains(device)) {

            L.d("onNewDevice:" + device.getName());

            scanDeviceList.add(device);
            deviceRssiMap.put(device.getAddress(), device.getRssi());
            notifyDeviceAdded(device);
        }
    }

    /**
     * Returns 0 for an address that has no recorded RSSI.
     */
    public int getDeviceRssi(String address) {
        Integer rssi = deviceRssiMap.get(address);
        return rssi == null ? 0 : rssi;
    }

    /**
     * Returns the live list, not a copy, so its contents change as scanning goes on and are
     * cleared when the next scan starts.
     */
    public List<Device> getScanDeviceList() {
        return scanDeviceList;
    }

    /**
     * 扫描设备
     */
    public boolean startLeScan() {
        // isScanning is set before the scan starts, so a second call made right after returns
        // without restarting; stopScanQuietly first ends any scan the library still runs. The flag
        // is returned, so the result is also true when a scan was already running.
        if (isBluetoothOpened() && !isScanning) {
            L.d("startScan...");
            if (EasyBLE.getInstance().isInitialized()) {
                isScanning = true;
                EasyBLE.getInstance().stopScanQuietly();
                EasyBLE.getInstance().startScan();
            }
        }

        return isScanning;
    }

    /**
     * Called from scanListener.onScanStart after the device list has been cleared.
     */
    private void notifyScanStart() {
        for (BluetoothListener listener : listeners) {
            listener.onStartScan();
        }
    }

    /**
     * 打开蓝牙
     */
    public void open() {
        // Enabling is requested only when an adapter exists and Bluetooth is not already usable;
        // the new state reaches listeners through the state timer.
        if (canUseBluetooth() && !isBluetoothOpened()) {
            L.d("open...");
            bluetoothAdapter.enable();
        }
    }

    /**
     * Scan, connection and adapter-state callbacks; connection results, send results and adapter
     * state are posted through mainThreadHandler, while scan events and onDeviceConnecting are
     * called directly from the EasyBLE callbacks.
     */
    public interface BluetoothListener {

        /**
         * 刷新蓝牙的状态
         *
         * @param state
         */
        void onBluetoothStateRefresh(int state);

        /**
         * 开始进行扫描
         */
        void onStartScan();

        /**
         * 扫描到新设备
         */
        void onScanBluetoothDevice(Device scanDevice);

        /**
         * 结束扫描设备
         */
        void onStopScan();

        /**
         * 接收到的数据
         */
        void onDataReceived(byte[] data);

        /**
         * 发送成功之后
         */
        void onSendSuccess(byte[] data);

        /**
         * 正在进行连接时
         */
        void onDeviceConnecting(String address);

        /**
         * 正在断开连接
         */
        void onDeviceDisconnecting(String address);

        /**
         * 设备成功断开连接之后
         */
        void onDeviceDisconnected(String address);

        /**
         * 设备成功连接之后
         */
        void onDeviceConnected(String address);

        /**
         * 设备连接失败之后
         */
        void onDeviceConnectFail(String address);

    }

    /**
     * 数据监听接口
     */
    public interface BluetoothDataListener {

        /**
         * 通知刷新数据
         *
         * @param data
         */
        void notifyData(BatteryData data);

    }

    /**
     * Polling stops and upgrade mode is switched on before the connection check, so incoming data
     * goes to the upgrade decoder even when nothing is sent. The 16-byte payload, 0x03 first and
     * zeros after, is encrypted by send, and its answers arrive in the upgrade branch of
     * receiveData.
     */
    public void prepareUpgrade(String MAC) {

        stopDataTimer(true);
        isUpgrade = true;
        if (!isConnected(MAC)) return;

        byte[] payloads = new byte[16];
        payloads[0] = (byte)0x03;
        payloads[1] = 0x00;
        send(MAC, payloads, true);

    }

    /**
     * Upgrade mode ends in every case, but polling resumes only for a connected device; otherwise
     * it restarts when a device next finishes setup.
     */
    public void stopUpgrade(String MAC) {

        isUpgrade = false;
        if (!isConnected(MAC)) return;
        startDataTimer();

    }

    public byte[] getToken() {
        return token;
    }

    /**
     * Fed by the upgrade branch of receiveData and by disconnect events: onPrepare gets the token
     * and device type as hex text, onFailed a message, and onProgress the number built from the
     * two progress bytes.
     */
    public interface BluetoothUpgradeListener {

        // 设备断开蓝牙连接之后的回调
        void onDisconnected(String MAC);

        void onProgress(int progress);

        void onPrepare(String token, String deviceType);

        void onFailed(String reason);

    }

    /** Convert byte[] to hex string.这里我们可以将byte转换成int，然后利用Integer.toHexString(int)来转换成16进制字符串。
     * @param src byte[] data
     * @return hex string
     */
    public static String bytesToHexString(byte[] src){
        // Each byte is masked to 0 to 255 and padded to two lowercase hex digits, so 0x0A becomes
        // "0a" and {0x3A, 0x7E} becomes "3a7e"; null or empty input gives null rather than an
        // empty string.
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte aSrc : src) {
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Convert hex string to byte[]
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input gives null. Upper-casing lets lowercase digits match in charToByte,
        // pairs are read high nibble first, and a trailing odd character is ignored because the
        // length is halved by integer division. Example: "3a7e" gives {0x3A, 0x7E}.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos + 1]) | (charToByte(hexChars[pos]) << 4));
        }
        return d;
    }

    /**
     * Convert char to byte
     * @param c char
     * @return byte
     */
    private static byte charToByte(char c) {
        // A digit's position in "0123456789ABCDEF" is its value, so 'C' gives 12.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}

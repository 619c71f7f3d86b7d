/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.wandersnail.ble.callback.ScanListener;

/**
 * Scans, keeps the connections by address and hands their events to the observers on the main
 * thread. Call it from the main thread.
 */
public class EasyBLE {

    private static EasyBLE instance;

    private Application application;
    private BluetoothAdapter adapter;
    private Handler handler;
    private boolean scanning;
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    // Devices seen by a scan or connected, by address, so that a scan row and its connection share one Device.
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Connection> connections = Collections.synchronizedMap(new LinkedHashMap<>());

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Device device = getDevice(result.getDevice());
            device.rssi = result.getRssi();
            for (ScanListener listener : scanListeners) {
                listener.onScanResult(device, false);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            for (ScanListener listener : scanListeners) {
                listener.onScanError(errorCode, "scan failed: " + errorCode);
            }
        }
    };

    public static synchronized EasyBLE getInstance() {
        if (instance == null) {
            instance = new EasyBLE();
        }
        return instance;
    }

    public void initialize(Application application) {
        this.application = application;
        adapter = BluetoothAdapter.getDefaultAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    public boolean isInitialized() {
        return application != null;
    }

    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    public void addScanListener(ScanListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public void startScan() {
        if (scanning || !isInitialized() || !isBluetoothOn()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        scanning = true;
        for (ScanListener listener : scanListeners) {
            listener.onScanStart();
        }
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (scanning) {
            stopScanQuietly();
            for (ScanListener listener : scanListeners) {
                listener.onScanStop();
            }
        }
    }

    /**
     * Stops the scan without telling the scan listeners.
     */
    public void stopScanQuietly() {
        if (scanning) {
            scanning = false;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Connects the device with this address. A connection left from an earlier attempt is closed
     * first.
     */
    public Connection connect(String address, ConnectionConfiguration configuration) {
        if (!isInitialized()) {
            return null;
        }
        disconnectConnection(address);
        Connection connection = new Connection(this, getDevice(adapter.getRemoteDevice(address)), configuration);
        connections.put(address, connection);
        connection.connect();
        return connection;
    }

    /**
     * The connections made and not closed.
     */
    public List<Connection> getConnections() {
        synchronized (connections) {
            return new ArrayList<>(connections.values());
        }
    }

    public Connection getConnection(String address) {
        return connections.get(address);
    }

    public Connection getConnection(Device device) {
        return device == null ? null : connections.get(device.getAddress());
    }

    public void disconnectConnection(Device device) {
        disconnectConnection(device.getAddress());
    }

    /**
     * Closes the link; the connection is not connected again.
     */
    public void disconnectConnection(String address) {
        Connection connection = connections.remove(address);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void disconnectAllConnections() {
        for (Connection connection : getConnections()) {
            disconnectConnection(connection.getDevice().getAddress());
        }
    }

    /**
     * Stops and forgets everything; initialize must be called again before use.
     */
    public void release() {
        stopScanQuietly();
        disconnectAllConnections();
        scanListeners.clear();
        observers.clear();
        devices.clear();
        application = null;
    }

    Application getApplication() {
        return application;
    }

    private Device getDevice(BluetoothDevice bluetoothDevice) {
        Device device = devices.get(bluetoothDevice.getAddress());
        if (device == null) {
            device = new Device(bluetoothDevice);
            devices.put(bluetoothDevice.getAddress(), device);
        }
        return device;
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    void notifyConnectionStateChanged(Device device) {
        runOnMain(() -> {
            for (EventObserver observer : observers) {
                observer.onConnectionStateChanged(device);
            }
        });
    }

    void notifyCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
        runOnMain(() -> {
            for (EventObserver observer : observers) {
                observer.onCharacteristicChanged(device, service, characteristic, value);
            }
        });
    }

    void notifyCharacteristicWrite(Request request, byte[] value) {
        runOnMain(() -> {
            for (EventObserver observer : observers) {
                observer.onCharacteristicWrite(request, value);
            }
        });
    }
}

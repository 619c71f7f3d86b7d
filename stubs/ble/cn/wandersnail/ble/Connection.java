/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;
import cn.wandersnail.ble.callback.ReadRssiCallback;

/**
 * One link to a device. Its state and its requests live on the main thread: GATT events are
 * handed there, and requests run there one at a time.
 */
public class Connection {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final EasyBLE easyBle;
    private final Device device;
    private final ConnectionConfiguration configuration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<Request> requests = new LinkedList<>();
    private volatile BluetoothGatt gatt;
    private volatile int mtu = 23;
    private Request current;
    // Index of the package of the current write that is being written.
    private int packageIndex;
    // Set by disconnect: the link is not connected again.
    private boolean closed;

    private final Runnable connectTimeout = () -> {
        closeGatt();
        setState(ConnectionState.DISCONNECTED);
    };

    private final Runnable requestTimeout = () -> fail(Request.FAIL_TYPE_TIMEOUT);

    Connection(EasyBLE easyBle, Device device, ConnectionConfiguration configuration) {
        this.easyBle = easyBle;
        this.device = device;
        this.configuration = configuration;
    }

    public Device getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean hasProperty(UUID service, UUID characteristic, int property) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        return gattCharacteristic != null && (gattCharacteristic.getProperties() & property) != 0;
    }

    /**
     * Queues the request; it runs after the ones before it have ended.
     */
    public void execute(Request request) {
        request.connection = this;
        handler.post(() -> {
            requests.add(request);
            runNext();
        });
    }

    void connect() {
        mtu = 23;
        setState(ConnectionState.CONNECTING);
        gatt = device.originDevice.connectGatt(easyBle.getApplication(), false, new GattCallback());
        handler.postDelayed(connectTimeout, configuration.connectTimeoutMillis);
    }

    void disconnect() {
        closed = true;
        closeGatt();
        setState(ConnectionState.DISCONNECTED);
    }

    private void closeGatt() {
        handler.removeCallbacksAndMessages(null);
        requests.clear();
        current = null;
        BluetoothGatt oldGatt = gatt;
        gatt = null;
        if (oldGatt != null) {
            oldGatt.disconnect();
            oldGatt.close();
        }
    }

    private void setState(ConnectionState state) {
        if (device.connectionState != state) {
            device.connectionState = state;
            easyBle.notifyConnectionStateChanged(device);
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGatt currentGatt = gatt;
        BluetoothGattService gattService = currentGatt == null ? null : currentGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private void runNext() {
        if (current != null || requests.isEmpty()) {
            return;
        }
        current = requests.poll();
        handler.postDelayed(requestTimeout, configuration.requestTimeoutMillis);
        boolean started = false;
        if (gatt != null) {
            switch (current.type) {
                case NOTIFICATION:
                    started = enableNotification();
                    break;
                case MTU:
                    started = gatt.requestMtu(current.mtu);
                    break;
                case READ_RSSI:
                    started = gatt.readRemoteRssi();
                    break;
                case WRITE:
                    packageIndex = 0;
                    started = writePackage();
                    break;
            }
        }
        if (!started) {
            fail(Request.FAIL_TYPE_REQUEST_FAILED);
        }
    }

    private boolean enableNotification() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(current.service, current.characteristic);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, current.enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(current.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes the package at packageIndex. Without waiting for write results, the next package
     * follows after the package delay.
     */
    private boolean writePackage() {
        WriteOptions options = current.writeOptions;
        BluetoothGattCharacteristic characteristic = getCharacteristic(current.service, current.characteristic);
        if (characteristic == null) {
            return false;
        }
        int from = packageIndex * options.packageSize;
        characteristic.setWriteType(options.writeType);
        characteristic.setValue(Arrays.copyOfRange(current.value, from, Math.min(current.value.length, from + options.packageSize)));
        if (!gatt.writeCharacteristic(characteristic)) {
            return false;
        }
        if (!options.waitWriteResult) {
            handler.postDelayed(this::onPackageWritten, options.packageWriteDelayMillis);
        }
        return true;
    }

    private void onPackageWritten() {
        packageIndex++;
        WriteOptions options = current.writeOptions;
        if (packageIndex * options.packageSize < current.value.length) {
            handler.postDelayed(() -> {
                if (current != null && !writePackage()) {
                    fail(Request.FAIL_TYPE_REQUEST_FAILED);
                }
            }, options.packageWriteDelayMillis);
        } else {
            end(options.requestWriteDelayMillis);
        }
    }

    /**
     * Ends the current request; the next one starts after the delay.
     */
    private void end(int delayMillis) {
        handler.removeCallbacks(requestTimeout);
        current = null;
        handler.postDelayed(this::runNext, delayMillis);
    }

    private void fail(int failType) {
        Request request = current;
        end(0);
        if (request.callback != null) {
            request.callback.onRequestFailed(request, failType, request.value);
        }
    }

    /**
     * Ends the current request of this type with the GATT status; true when it succeeded.
     */
    private boolean complete(Request.Type type, int status) {
        if (current == null || current.type != type) {
            return false;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(Request.FAIL_TYPE_REQUEST_FAILED);
            return false;
        }
        return true;
    }

    private class GattCallback extends BluetoothGattCallback {

        /**
         * Runs the event on the main thread, unless this GATT has been closed meanwhile.
         */
        private void post(BluetoothGatt from, Runnable event) {
            handler.post(() -> {
                if (from == gatt) {
                    event.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            post(from, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(ConnectionState.CONNECTED);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt();
                    setState(ConnectionState.DISCONNECTED);
                    if (configuration.autoReconnect && !closed) {
                        connect();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            post(from, () -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(connectTimeout);
                    setState(ConnectionState.SERVICE_DISCOVERED);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            post(from, () -> {
                Request request = current;
                if (complete(Request.Type.NOTIFICATION, status)) {
                    end(0);
                    if (request.callback != null) {
                        ((NotificationChangeCallback) request.callback).onNotificationChanged(request, request.enable);
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt from, int newMtu, int status) {
            post(from, () -> {
                Request request = current;
                if (complete(Request.Type.MTU, status)) {
                    mtu = newMtu;
                    end(0);
                    if (request.callback != null) {
                        ((MtuChangeCallback) request.callback).onMtuChanged(request, newMtu);
                    }
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt from, int rssi, int status) {
            post(from, () -> {
                Request request = current;
                if (complete(Request.Type.READ_RSSI, status)) {
                    end(0);
                    if (request.callback != null) {
                        ((ReadRssiCallback) request.callback).onRssiRead(request, rssi);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            post(from, () -> {
                Request request = current;
                if (complete(Request.Type.WRITE, status)) {
                    easyBle.notifyCharacteristicWrite(request, value);
                    if (request.writeOptions.waitWriteResult) {
                        onPackageWritten();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(from, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic, byte[] value) {
            post(from, () -> easyBle.notifyCharacteristicChanged(device, characteristic.getService().getUuid(), characteristic.getUuid(), value));
        }
    }
}

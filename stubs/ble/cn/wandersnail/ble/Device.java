/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan or connected to; equal to another with the same address.
 */
public class Device {

    final BluetoothDevice originDevice;
    volatile int rssi;
    volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    Device(BluetoothDevice originDevice) {
        this.originDevice = originDevice;
    }

    public String getName() {
        return originDevice.getName();
    }

    public String getAddress() {
        return originDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.SERVICE_DISCOVERED;
    }

    public boolean isConnecting() {
        return connectionState == ConnectionState.CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == ConnectionState.DISCONNECTED;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && getAddress().equals(((Device) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}

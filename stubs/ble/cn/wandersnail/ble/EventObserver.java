/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Receives every connection's events, on the main thread.
 */
public interface EventObserver {

    void onConnectionStateChanged(Device device);

    void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value);

    /**
     * Called for each package of a write.
     */
    void onCharacteristicWrite(Request request, byte[] value);
}

/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface ReadRssiCallback extends RequestCallback {

    void onRssiRead(Request request, int rssi);
}

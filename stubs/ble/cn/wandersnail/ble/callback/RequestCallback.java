/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

/**
 * What every request callback has: the request failed, or got no answer in time.
 */
public interface RequestCallback {

    void onRequestFailed(Request request, int failType, Object value);
}

/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface NotificationChangeCallback extends RequestCallback {

    void onNotificationChanged(Request request, boolean isEnabled);
}

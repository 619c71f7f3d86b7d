/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import cn.wandersnail.ble.callback.RequestCallback;

public class RequestBuilder<T extends RequestCallback> {

    final Request request;

    RequestBuilder(Request request) {
        this.request = request;
    }

    public RequestBuilder<T> setCallback(T callback) {
        request.callback = callback;
        return this;
    }

    public Request build() {
        return request;
    }
}

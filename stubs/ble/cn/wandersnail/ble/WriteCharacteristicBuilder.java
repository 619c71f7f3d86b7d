/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import cn.wandersnail.ble.callback.RequestCallback;

public class WriteCharacteristicBuilder extends RequestBuilder<RequestCallback> {

    WriteCharacteristicBuilder(Request request) {
        super(request);
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions writeOptions) {
        request.writeOptions = writeOptions;
        return this;
    }
}

/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;
import cn.wandersnail.ble.callback.ReadRssiCallback;

public class RequestBuilderFactory {

    /**
     * Turns notification of the characteristic on or off, client configuration descriptor included.
     */
    public RequestBuilder<NotificationChangeCallback> getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        Request request = new Request(Request.Type.NOTIFICATION);
        request.service = service;
        request.characteristic = characteristic;
        request.enable = enable;
        return new RequestBuilder<>(request);
    }

    public RequestBuilder<MtuChangeCallback> getChangeMtuBuilder(int mtu) {
        Request request = new Request(Request.Type.MTU);
        request.mtu = mtu;
        return new RequestBuilder<>(request);
    }

    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        Request request = new Request(Request.Type.WRITE);
        request.service = service;
        request.characteristic = characteristic;
        request.value = value;
        return new WriteCharacteristicBuilder(request);
    }

    public RequestBuilder<ReadRssiCallback> getReadRssiBuilder() {
        return new RequestBuilder<>(new Request(Request.Type.READ_RSSI));
    }
}

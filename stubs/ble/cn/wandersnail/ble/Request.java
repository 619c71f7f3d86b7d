/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestCallback;

/**
 * A GATT request, made by a RequestBuilder from RequestBuilderFactory.
 */
public class Request {

    static final int FAIL_TYPE_REQUEST_FAILED = 1;
    static final int FAIL_TYPE_TIMEOUT = 2;

    enum Type {
        NOTIFICATION,
        MTU,
        WRITE,
        READ_RSSI
    }

    final Type type;
    UUID service;
    UUID characteristic;
    byte[] value;
    boolean enable;
    int mtu;
    WriteOptions writeOptions = new WriteOptions.Builder().build();
    RequestCallback callback;
    Connection connection;

    Request(Type type) {
        this.type = type;
    }

    public void execute(Connection connection) {
        connection.execute(this);
    }

    public Device getDevice() {
        return connection.getDevice();
    }
}

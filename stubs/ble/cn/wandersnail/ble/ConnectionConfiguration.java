/*
 * Stand-in for the BLE library (cn.wandersnail), which no registry serves: a small replacement with
 * just the members that the app calls, doing the work over android.bluetooth.
 */
package cn.wandersnail.ble;

public class ConnectionConfiguration {

    int connectTimeoutMillis = 10000;
    int requestTimeoutMillis = 3000;
    boolean autoReconnect = true;

    public void setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public void setRequestTimeoutMillis(int requestTimeoutMillis) {
        this.requestTimeoutMillis = requestTimeoutMillis;
    }

    /**
     * With auto-reconnect, a link that drops without disconnectConnection is connected again.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }
}

package no.dorrivex.battery.app.v2.bean;

import cn.wandersnail.ble.Device;

/**
 * One row of the battery page: a connected device and its latest data.
 */
public class BMS {
    private Device device;
    private BatteryData data;

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public BatteryData getData() {
        return data;
    }

    public void setData(BatteryData data) {
        this.data = data;
    }
}

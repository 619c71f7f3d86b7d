package no.dorrivex.battery.app.v2;

import android.app.Application;

import cn.wandersnail.ble.EasyBLE;

import no.dorrivex.battery.app.v2.util.DebugUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化蓝牙库和调试日志
        EasyBLE.getInstance().initialize(this);
        DebugUtils.init(this);
    }
}

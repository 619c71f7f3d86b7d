/*
 * Shows a combined dashboard for the connected battery packs: SOC gauge and percentage, voltage,
 * capacity, current, power, temperature, cycle count and a charge or discharge time estimate.
 * onViewCreated registers with BluetoothManager and EventBus and onDestroyView unregisters; data
 * callbacks, disconnects and series/parallel clicks rerun refreshData, which reads each connected
 * address's BatteryData from BluetoothManager and recomputes the figures. The series or parallel
 * choice is stored through PrefUtils and read back from the buttons' selected state.
 */
package no.dorrivex.battery.app.v2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;

import java.util.List;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.bean.BatteryData;
import no.dorrivex.battery.app.v2.bean.MessageEvent;
import no.dorrivex.battery.app.v2.util.BluetoothManager;
import no.dorrivex.battery.app.v2.util.PrefUtils;
import no.dorrivex.battery.app.v2.util.S;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentHome1 extends BaseFragment implements BluetoothManager.BluetoothDataListener, BluetoothManager.BluetoothListener, View.OnClickListener {
    private ImageView socNeedle; //SOC表头
    private TextView btn_series; //串联
    private TextView btn_parallel; //并联
    /**
     * Last averaged pack temperature, kept so updateTemperature can redraw it in another unit
     * without new battery data.
     */
    private double temperature; //温度

    public static Fragment newInstance() {
        return new FragmentHome1();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        socNeedle = findViewById(R.id.dljt);
        btn_parallel = findViewById(R.id.btn_parallel);
        btn_series = findViewById(R.id.btn_series);
        btn_parallel.setOnClickListener(this);
        btn_series.setOnClickListener(this);

        // Connect type 1 means series and any other value parallel; refreshData later reads the
        // buttons' selected state rather than the preference.
        if (PrefUtils.getConnectType(requireContext()) == 1) {
            btn_series.setSelected(true);
            btn_parallel.setSelected(false);
        } else {
            btn_series.setSelected(false);
            btn_parallel.setSelected(true);
        }
        // Registration comes after the views are looked up because the callbacks write to
        // socNeedle and the buttons.
        EventBus.getDefault().register(this);
        BluetoothManager.getInstance().registerListener(this);
        BluetoothManager.getInstance().registerDataListener(this);

        //回来后恢复UI
        boolean anyConnected = false;
        // On return to this screen the figures are rebuilt from cached data if any device is still
        // connected; otherwise the dashboard is blanked.
        for (Connection connection : EasyBLE.getInstance().getConnections()) {
            if (connection.getDevice().isConnected()) {
                anyConnected = true;
                break;
            }
        }
        if (anyConnected) {
            refreshData();
        } else {
            resetUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BluetoothManager.getInstance().unregisterListener(this);
        BluetoothManager.getInstance().unregisterDataListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public void notifyData(BatteryData batteryData) {
        // The argument is ignored: refreshData recomputes from all connected packs, which is why
        // callers here pass null.
        refreshData();
    }

    private void refreshData() {
        List<String> addressList = BluetoothManager.getInstance().getAllConnectedAddress();
        double sumVoltage = 0.0, sumCurrent = 0.0, sumTempreture = 0.0, sumDesignCapacity = 0.0;
        int sumSoc = 0, sumCycle = 0;

        for (String address : addressList) { //遍历获取 BatteryData 的各项数据并累加
            BatteryData data = BluetoothManager.getInstance().getBatteryData(address);
            sumVoltage += data.voltage;
            sumCurrent += data.current;
            sumTempreture += data.temperature;
            sumDesignCapacity += data.designCapacity;
            sumSoc += data.soc;
            sumCycle += data.cycleCount;
        }
        int soc = 0;

        if (addressList.isEmpty()) {
            soc = 0; // 如果addressList为空，则设置默认值为0
        } else {
            // Integer division truncates, so SOC 80 and 75 on two packs average to 77.
            soc = sumSoc / addressList.size(); //soc平均值
        }
        S.setText(this, R.id.soc, soc + "%"); //设置 SOC
        // SOC is clamped to 0..100 and mapped onto a 280-degree sweep from -140 to 140; SOC 50
        // gives 0.5 × 280 − 140 = 0 degrees.
        socNeedle.setRotation((float) Math.max(Math.min(soc / 100d, 1), 0) * 280f - 140f); //设置 SOC 表头

        // In parallel mode voltage is averaged while current and capacity stay summed; in series
        // mode voltage stays summed while capacity and current are averaged. Two packs at 13.2 V
        // and 10 A give 13.2 V and 20 A in parallel, 26.4 V and 10 A in series, and 264 W either
        // way.
        if (btn_parallel.isSelected()) {
            if (addressList.isEmpty()) {
                sumVoltage = 0.0; // 如果addressList为空，则设置默认值为0
            } else {
                sumVoltage = sumVoltage / addressList.size(); //电压平均值
            }
        } else {
            if (addressList.isEmpty()) {
                sumDesignCapacity = 0.0; // 如果addressList为空，则设置默认值为0
            } else {
                sumDesignCapacity = sumDesignCapacity / addressList.size(); //容量平均值
            }
            if (addressList.isEmpty()) {
                sumCurrent = 0.0; // 如果addressList为空，则设置默认值为0
            } else {
                sumCurrent = sumCurrent / addressList.size();
            }
        }

        S.setText(this, R.id.voltage, String.format("%.2f V", sumVoltage)); //设置电压
        S.setText(this, R.id.capacity, String.format("%.1f Ah", sumDesignCapacity)); //设置容量
        S.setText(this, R.id.tv_current, String.format("%.1f A", sumCurrent)); //设置电流
        // Power uses the mode-adjusted voltage and current from above.
        S.setText(this, R.id.tv_power, String.format("%.2f W", sumVoltage * sumCurrent)); //设置功率
        if (addressList.isEmpty()) {
            sumTempreture = 0.0; // 如果addressList为空，则设置默认值为0
        } else {
            sumTempreture = sumTempreture / addressList.size(); //温度平均值
        }
        this.temperature = sumTempreture;
        updateTemperature();
        if (addressList.isEmpty()) {
            sumCycle = 0; // 如果addressList为空，则设置默认值为0
        } else {
            sumCycle = sumCycle / addressList.size(); //循环次数平均值
        }
        S.setText(this, R.id.tv_cycle, String.valueOf(sumCycle)); //设置循环次数
       double remainTime = 0;

        // Positive current is treated as charging and gives hours to full, negative as discharging
        // and gives hours left; zero current leaves the estimate at 0. With 100 Ah, SOC 40 and −20
        // A: 100 × 40 / 100 / 20 = 2 hours.
        if(sumCurrent>0){ //充电：充满所需时间
            remainTime = sumDesignCapacity * (100 - soc) / 100d / sumCurrent;
        }else if(sumCurrent<0){ //放电：剩余可用时间
            remainTime = sumDesignCapacity * soc / 100d / Math.abs(sumCurrent);
        }
        // Hours become whole minutes by truncation, so 2 hours gives 120 and getRemainTime shows
        // 2h 0m.
        int minutes = (int) (remainTime * 60);

        S.setText(this, R.id.tv_time, getRemainTime(minutes));  //设置剩余时间
    }


    /**
     * Splits minutes into whole hours and the remainder; 125 becomes 2h 5m.
     */
    private String getRemainTime(int minutes) { //获取剩余时间
        int hours = minutes / 60;
        minutes = minutes % 60;
        return hours + "h " + minutes + "m";
    }

    /**
     * Blanks the figures and parks the needle at −140 degrees, the angle refreshData uses for SOC
     * 0; status and health are only cleared here and never filled in this class.
     */
    private void resetUI() { //UI重置
        S.setText(this, R.id.soc, "");
        socNeedle.setRotation(-140); //SOC表头
        S.setText(this, R.id.voltage, ""); //电压值
        S.setText(this, R.id.capacity, ""); //容量值
        S.setText(this, R.id.tv_cycle, ""); //循环数值
        S.setText(this, R.id.tv_current, ""); //电流值
        S.setText(this, R.id.tv_power, ""); //功率值

        this.temperature = 0;
        S.setText(this, R.id.tv_temperature, ""); //温度值
        S.setText(this, R.id.status, ""); //状态值
        S.setText(this, R.id.health, ""); //健康值
        S.setText(this, R.id.tv_cycle, ""); //循环次数
        S.setText(this, R.id.tv_time, ""); //剩余时间
    }

    @Override
    public void onDeviceConnecting(String address) {

    }

    @Override
    public void onDeviceConnected(String address) {

    }

    /**
     * getTempType supplies the unit suffix text; when getTempTypeValue is non-zero the stored
     * value is converted with × 1.8 + 32, so 25 becomes 77.0.
     */
    private void updateTemperature() { //通过函数更新温度显示
        String type = PrefUtils.getTempType(activity);
        double value = this.temperature;
        if (PrefUtils.getTempTypeValue(activity) != 0) {
            value = value * 1.8 + 32;
        }
        S.setText(this, R.id.tv_temperature, String.format("%.1f ", value) + type);
    }

    /**
     * Runs on the main thread because it writes to a TextView; the event carries no data, so the
     * stored average is reused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) { //接收到通知在主线程更新温度
        updateTemperature();
    }

    @Override
    public void onDeviceDisconnecting(String address) {

    }

    @Override
    public void onDeviceDisconnected(String address) {
        // With no packs left the dashboard is blanked; otherwise the figures are recomputed over
        // the remaining ones.
        if (BluetoothManager.getInstance().getAllConnectedAddress().isEmpty()) {
            resetUI();
        } else {
            notifyData(null);
        }
    }

    @Override
    public void onDeviceConnectFail(String address) {

    }

    @Override
    public void onSendSuccess(byte[] data) {

    }

    @Override
    public void onBluetoothStateRefresh(int type) {

    }

    @Override
    public void onStartScan() {

    }

    @Override
    public void onStopScan() {

    }

    @Override
    public void onScanBluetoothDevice(Device bluetoothDevice) {

    }

    @Override
    public void onClick(View v) { //串联并联的点击事件
        // Each button stores its connect type (0 parallel, 1 series), swaps the selected state and
        // recomputes the figures with the new averaging rule.
        switch (v.getId()) {
            case R.id.btn_parallel:
                PrefUtils.setConnectType(requireContext(), 0);
                btn_series.setSelected(false);
                btn_parallel.setSelected(true);
                notifyData(null);
                break;
            case R.id.btn_series:
                PrefUtils.setConnectType(requireContext(), 1);
                btn_series.setSelected(true);
                btn_parallel.setSelected(false);
                notifyData(null);
                break;
        }
    }
}

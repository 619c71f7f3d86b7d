/*
 * Lists the connected battery packs as RecyclerView rows through BatteryAdapter, each row a BMS
 * pairing the BLE device with its latest BatteryData. Rows are added on onDeviceConnected,
 * refreshed on notifyData, removed on onDeviceDisconnected and redrawn on a RenameEvent, each
 * matched by device address. onViewCreated creates the adapter before registering listeners and
 * calling resetUI, since those paths dereference it; after setNewData the list is the adapter's
 * data, so each change to it is followed by the matching notify call.
 */
package no.dorrivex.battery.app.v2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;

import java.util.ArrayList;
import java.util.List;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.adapter.BatteryAdapter;
import no.dorrivex.battery.app.v2.bean.BMS;
import no.dorrivex.battery.app.v2.bean.BatteryData;
import no.dorrivex.battery.app.v2.bean.RenameEvent;
import no.dorrivex.battery.app.v2.util.BluetoothManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentHome2 extends BaseFragment implements BluetoothManager.BluetoothDataListener, BluetoothManager.BluetoothListener {
    /**
     * Row order matches adapter position; this same list object is handed to the adapter in
     * resetUI.
     */
    private List<BMS> list = new ArrayList<>();
    private BatteryAdapter adapter;


    /**
     * Adds a row for the newly connected address without calling setData, so it gets data on the
     * next notifyData; if no EasyBLE connection has that address, nothing is added.
     */
    @Override
    public void onDeviceConnected(String address) { //设备连接
        List<Connection> connectionList = EasyBLE.getInstance().getConnections();
        for (Connection connection : connectionList) {
            if (connection.getDevice().getAddress().equals(address)) {
                BMS bms = new BMS();
                bms.setDevice(connection.getDevice());
                list.add(bms);
                adapter.notifyItemInserted(list.size() - 1);
                adapter.notifyItemChanged(list.size() - 1);
                break;
            }
        }
    }

    public static Fragment newInstance() {
        return new FragmentHome2();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        DefaultItemAnimator itemAnimator = (DefaultItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            // 防止item 刷新时闪烁
            itemAnimator.setSupportsChangeAnimations(false);
        }
        // The adapter starts with no data; resetUI binds the real list.
        recyclerView.setAdapter(adapter = new BatteryAdapter(null));
        EventBus.getDefault().register(this);
        BluetoothManager.getInstance().registerListener(this);
        BluetoothManager.getInstance().registerDataListener(this);
        resetUI();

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
    public void notifyData(BatteryData batteryData) { //收到电池数据
        // Only the first row with the same address is updated; data for an address without a row
        // is dropped.
        for (int i = 0; i < list.size(); i++) {
            BMS bms = list.get(i);
            if (bms.getDevice().getAddress().equals(batteryData.address)) {//获取的电池数据绑定到 list 集合中对应的 BMS 对象上。
                bms.setData(batteryData);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    private void resetUI() { //UI重置
        // Binds the list to the adapter first, then adds a row for each connection that is already
        // connected, together with its last known BatteryData.
        // Rows kept from an earlier view are dropped before that.
        list.clear();
        adapter.setNewData(list);
        List<Connection> connectionList = EasyBLE.getInstance().getConnections();
        // Connections whose device is not connected get no row.
        for (Connection connection : connectionList) {
            if (connection.getDevice().isConnected()) {
                BMS bms = new BMS();
                bms.setDevice(connection.getDevice());
                bms.setData(BluetoothManager.getInstance().getBatteryData(connection.getDevice().getAddress()));
                list.add(bms);
                adapter.notifyItemInserted(list.size() - 1);
                adapter.notifyItemChanged(list.size() - 1);
            }
        }
    }

    @Override
    public void onDeviceConnecting(String address) {

    }



    @Override
    public void onDeviceDisconnecting(String address) {

    }

    @Override
    public void onDeviceDisconnected(String address) {
        // After removing the first matching row, notifyItemChanged redraws whichever row has
        // shifted into that index.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDevice().getAddress().equals(address)) {
                list.remove(i);
                adapter.notifyItemRemoved(i);
                adapter.notifyItemChanged(i);
                break;
            }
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RenameEvent event) { //更新电池名字
        // Rebinding the row with the renamed address makes the adapter draw it again; the list
        // itself is unchanged.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDevice().getAddress().equals(event.getAddress())) {
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }
}

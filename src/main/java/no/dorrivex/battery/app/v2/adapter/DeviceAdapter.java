/*
 * Binds one row per BLE Device with its name, address, signal strength, connection state and
 * controls. The row's connect button toggles the link through the BluetoothManager singleton,
 * tapping the name opens a rename dialog, and a switch stores the per-address auto-connect flag.
 * Names and flags live in PrefUtils keyed by address. Connecting or enabling auto-connect stores
 * the device's own name when none is saved yet, so later binds keep showing it.
 */
package no.dorrivex.battery.app.v2.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import cn.wandersnail.ble.Device;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.kyleduo.switchbutton.SwitchButton;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.bean.RenameEvent;
import no.dorrivex.battery.app.v2.util.BluetoothManager;
import no.dorrivex.battery.app.v2.util.PrefUtils;

import org.greenrobot.eventbus.EventBus;

public class DeviceAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {

    public DeviceAdapter() {
        super(R.layout.item_bluetooth_manager);
    }

    @Override
    public void convert(BaseViewHolder helper, Device device) {
        Context context = helper.itemView.getContext();
        String name = PrefUtils.getDisplayName(context, device.getAddress());
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName();
        }
        // An effectively final copy, so the click listeners below can capture it.
        String finalName = name;
        helper.setText(R.id.name, finalName);
        helper.setText(R.id.mac, device.getAddress());
        // Signal, status and button text are read from the manager when the row binds; a click
        // does not refresh them until the row is bound again.
        helper.setText(R.id.rssi, BluetoothManager.getInstance().getDeviceRssi(device.getAddress()) + "db");
        helper.setText(R.id.status, BluetoothManager.getInstance().getConnectStatus(context, device));
        helper.setText(R.id.btn_connect, BluetoothManager.getInstance().isConnected(device.getAddress()) ? "Disconnect" : "Connect");
        helper.getView(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BluetoothManager.getInstance().isConnected(device.getAddress())) {
                    BluetoothManager.getInstance().disconnect(device);
                } else {
                    // The saved name is filled after the connect call, and only if empty, so a
                    // name the user chose is never overwritten.
                    connectDevice(device);
                    if (TextUtils.isEmpty(PrefUtils.getDisplayName(context, device.getAddress()))) {
                        PrefUtils.setDisplayName(context, device.getAddress(), device.getName());
                    }
                }
            }
        });
        helper.getView(R.id.name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = View.inflate(context, R.layout.dialog_rename, null);
                EditText et_name = view.findViewById(R.id.et_name);
                et_name.setText(finalName);
                AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is trimmed; if it ends up empty, rebinding falls back to the
                        // device's own name or address.
                        PrefUtils.setDisplayName(context, device.getAddress(), et_name.getText().toString().trim());
                        // Subscribers to RenameEvent get the renamed address; notifyItemChanged
                        // rebinds only this row so it shows the new name.
                        EventBus.getDefault().post(new RenameEvent(device.getAddress()));
                        notifyItemChanged(helper.getAdapterPosition());
                        dialog.dismiss();
                    }
                });
            }
        });
        SwitchButton sbAuto = helper.getView(R.id.sb_auto);
        // Views are recycled, so the listener is replaced on every bind and captures this row's
        // device.
        sbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setAutoConnect(context, device.getAddress(), isChecked);
                if (isChecked && TextUtils.isEmpty(PrefUtils.getDisplayName(context, device.getAddress()))) {
                    PrefUtils.setDisplayName(context, device.getAddress(), device.getName());
                }
            }
        });
        // Applied after the listener is set but without firing it, so binding never writes the
        // preference or the display name.
        sbAuto.setCheckedImmediatelyNoEvent(PrefUtils.getAutoConnect(context, device.getAddress()));
    }

    public void connectDevice(Device device) {
        // Skips the call when a connection exists or is in progress, so repeated taps do not start
        // a second attempt.
        if (!BluetoothManager.getInstance().isConnected(device.getAddress())
                && !BluetoothManager.getInstance().isConnecting(device.getAddress())) {
            BluetoothManager.getInstance().connect(device.getAddress());
        }
    }

}

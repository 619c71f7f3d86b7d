/*
 * Binds one list row per BMS entry: a display name, the latest readings, a status text decoded
 * from the work-status bits, and a nested four-column grid of 16 cell values. Each device address
 * keeps its own StatusAdapter in adapterMap, so rebinding a row updates that adapter's list in
 * place instead of building a new one. Temperature units follow the int preference written by
 * SettingActivity. That preference is read on every bind, so a refresh after the setting changes
 * redraws in the chosen unit.
 */
package no.dorrivex.battery.app.v2.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wandersnail.ble.Device;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.bean.BMS;
import no.dorrivex.battery.app.v2.bean.BatteryData;
import no.dorrivex.battery.app.v2.util.PrefUtils;

public class BatteryAdapter extends BaseQuickAdapter<BMS, BaseViewHolder> {

    /**
     * Keyed by device address; each list holds exactly 16 values, as convert only ever replaces
     * entries with set.
     */
    private Map<String, StatusAdapter> adapterMap = new HashMap<>();

    public BatteryAdapter(List<BMS> data) {
        super(R.layout.item_rv_battery, data);
    }

    @Override
    public void convert(BaseViewHolder helper, BMS item) {
        Context context = helper.itemView.getContext();
        Device device = item.getDevice();
        // Name order: the saved display name, else the device's own name, else its address.
        String name = PrefUtils.getDisplayName(context, device.getAddress());
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName();
        }
        helper.setText(R.id.tv_name, name);
        StatusAdapter adapter = adapterMap.get(item.getDevice().getAddress());
        if (adapter == null) {
            // A new device starts with 16 zeros so the fixed indices below can be set.
            List<Double> list = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                list.add(0.0);
            }
            adapter = new StatusAdapter(list);
            adapterMap.put(item.getDevice().getAddress(), adapter);
        }
        BatteryData data = item.getData();
        if (data != null) {
            helper.setText(R.id.tv_voltage, String.format("%.2f V", data.voltage));
            helper.setText(R.id.tv_current, data.currentStr);
            double temperature = data.temperature;
            String type = PrefUtils.getTempType(context);
            // Value 0 shows the reading as stored; any other value converts it as × 1.8 + 32, so
            // 25.0 becomes 77.0. The unit suffix comes from getTempType.
            helper.setText(R.id.tv_temperature, String.format("%.1f ", ((PrefUtils.getTempTypeValue(context) == 0) ? temperature : ((temperature * 1.8) + 32))) + type);
            helper.setText(R.id.tv_capacity, String.format("%.1f Ah", data.designCapacity));
            helper.setText(R.id.tv_soc, data.soc + "%");
            helper.setText(R.id.tv_cycle, String.valueOf(data.cycleCount));
            // Two views of workStatus: the upper-case hex string for exact matches, and the binary
            // string reversed so that charAt(i) is bit i counting from the least significant bit.
            String hex = Long.toHexString(data.workStatus).toUpperCase();
            StringBuilder sb = new StringBuilder(Long.toBinaryString(data.workStatus));
            sb.reverse();
            // Exact codes are checked before any single bit; 0xCA00 has bit 9 as its lowest set
            // bit but still shows this message rather than the bit-9 one.
            if ("CA00".equals(hex)) {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_low_temperature));
            } else if ("C500".equals(hex)) {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_high_temperature));
            } else if (sb.length() > 0 && sb.charAt(0) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_charging));
            } else if (sb.length() > 1 && sb.charAt(1) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_discharging));
            } else if (sb.length() > 2 && sb.charAt(2) == '1') {
                // Bit 2 depends on outCurrent: zero shows over-voltage, anything else standby.
                if (data.outCurrent == 0) {
                    helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_over_voltage));
                } else {
                    helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_standby));
                }
            } else if (sb.length() > 3 && sb.charAt(3) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_over_discharging));
            } else if (sb.length() > 4 && sb.charAt(4) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_over_current_when_charging));
            } else if (sb.length() > 5 && sb.charAt(5) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_short_circuit));
            } else if (sb.length() > 6 && sb.charAt(6) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_over_current_when_discharging));
            } else if (sb.length() > 7 && sb.charAt(7) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_over_current_when_discharging));
            } else if (sb.length() > 8 && sb.charAt(8) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_high_temperature_when_charging));
            } else if (sb.length() > 9 && sb.charAt(9) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_low_temperature_when_charging));
            } else if (sb.length() > 10 && sb.charAt(10) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_high_temperature_when_discharging));
            } else if (sb.length() > 11 && sb.charAt(11) == '1') {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_low_temperature_when_discharging));
            } else {
                helper.setText(R.id.tv_status, context.getResources().getString(R.string.status_standby));
            }
            // This is the list the cached StatusAdapter already holds, so values set here appear
            // after notifyDataSetChanged below. Each cell reading is divided by 1000, so 3312
            // shows as 3.312.
            List<Double> temp = adapter.getData();
            temp.set(0, data.cell1 / 1000.0);
            temp.set(1, data.cell2 / 1000.0);
            temp.set(2, data.cell3 / 1000.0);
            temp.set(3, data.cell4 / 1000.0);
            temp.set(4, data.cell5 / 1000.0);
            temp.set(5, data.cell6 / 1000.0);
            temp.set(6, data.cell7 / 1000.0);
            temp.set(7, data.cell8 / 1000.0);
            temp.set(8, data.cell9 / 1000.0);
            temp.set(9, data.cell10 / 1000.0);
            temp.set(10, data.cell11 / 1000.0);
            temp.set(11, data.cell12 / 1000.0);
            temp.set(12, data.cell13 / 1000.0);
            temp.set(13, data.cell14 / 1000.0);
            temp.set(14, data.cell15 / 1000.0);
            temp.set(15, data.cell16 / 1000.0);
        } else {
            // Without data, texts are blanked and cells reset to 0.0 rather than removed, keeping
            // the 16-entry size.
            helper.setText(R.id.tv_voltage, "");
            helper.setText(R.id.tv_current, "");
            helper.setText(R.id.tv_temperature, "");
            helper.setText(R.id.tv_capacity, "");
            helper.setText(R.id.tv_soc, "");
            helper.setText(R.id.tv_cycle, "");
            helper.setText(R.id.tv_status, "");
            List<Double> temp = adapter.getData();
            for (int i = 0; i < 16; i++) {
                temp.set(i, 0.0);
            }
        }
        RecyclerView rv = helper.getView(R.id.rv);
        // Change animations are turned off so the notifyDataSetChanged on every bind redraws cells
        // without a crossfade.
        DefaultItemAnimator itemAnimator = (DefaultItemAnimator) rv.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        rv.setHasFixedSize(true);
        // Four columns, so the 16 cells form four rows.
        rv.setLayoutManager(new GridLayoutManager(context, 4, RecyclerView.VERTICAL, false));
        rv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}

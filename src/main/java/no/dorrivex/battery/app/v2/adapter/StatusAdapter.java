/*
 * Binds a list of cell voltages to item_cell_voltage rows, showing each value to two decimals and
 * labelling each row by its one-based position.
 */
package no.dorrivex.battery.app.v2.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import no.dorrivex.battery.app.v2.R;

public class StatusAdapter extends BaseQuickAdapter<Double, BaseViewHolder> {
    public StatusAdapter(List<Double> data) {
        super(R.layout.item_cell_voltage, data);
    }

    @Override
    public void convert(BaseViewHolder holder, Double data) {
        // Null, zero or negative voltages show N/A; 3.456 shows as 3.46V.
        if (data == null || data <= 0) {
            //占位
            holder.setText(R.id.voltage, "N/A");
        } else {
            holder.setText(R.id.voltage, String.format("%.2fV", data));
        }

        // The label number is the adapter position plus one.
        holder.setText(R.id.voltageLabel, holder.itemView.getContext().getResources().getString(R.string.text_cell) + " " + (holder.getAdapterPosition() + 1));
    }
}

/*
 * Lets the user pick the temperature unit used across the app, stored as an int preference where 0
 * selects the first option and 1 the second. On start the saved value marks the matching option.
 * Each tap stores the new value, redraws the marks and posts a MessageEvent on the default
 * EventBus so subscribers can redraw readings. BatteryAdapter shows raw temperatures for 0 and
 * converts them with × 1.8 + 32 otherwise.
 */
package no.dorrivex.battery.app.v2.activity;

import android.os.Bundle;
import android.view.View;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.bean.MessageEvent;
import no.dorrivex.battery.app.v2.util.PrefUtils;
import no.dorrivex.battery.app.v2.util.S;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        int type = PrefUtils.getTempTypeValue(activity);
        initTemp(type);

        findViewById(R.id.tempC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.setTempTypeValue(activity, 0);
                initTemp(0);
                EventBus.getDefault().post(new MessageEvent());
            }
        });

        findViewById(R.id.tempF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.setTempTypeValue(activity, 1);
                initTemp(1);
                EventBus.getDefault().post(new MessageEvent());
            }
        });
    }

    /**
     * Any value other than 0 marks the second option, so an unexpected stored value still leaves
     * exactly one option selected.
     */
    private void initTemp(int type) {
        if (type == 0) {
            S.setImageRes(this, R.id.tempCIv, R.drawable.shape_select);
            S.setImageRes(this, R.id.tempFIv, R.drawable.shape_no_select);
        } else {
            S.setImageRes(this, R.id.tempCIv, R.drawable.shape_no_select);
            S.setImageRes(this, R.id.tempFIv, R.drawable.shape_select);
        }
    }

}

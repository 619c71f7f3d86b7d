package no.dorrivex.battery.app.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import no.dorrivex.battery.app.v2.R;
import no.dorrivex.battery.app.v2.fragment.FragmentHome1;
import no.dorrivex.battery.app.v2.fragment.FragmentHome2;

/**
 * 启动页：汇总页和电池页二选一显示，并可打开设备、设置和升级页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_home_1).setOnClickListener(this);
        findViewById(R.id.btn_home_2).setOnClickListener(this);
        findViewById(R.id.btn_devices).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_upgrade).setOnClickListener(this);
        if (savedInstanceState == null) {
            showPage(FragmentHome1.newInstance());
        }
    }

    private void showPage(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home_1:
                showPage(FragmentHome1.newInstance());
                break;
            case R.id.btn_home_2:
                showPage(FragmentHome2.newInstance());
                break;
            case R.id.btn_devices:
                startActivity(new Intent(this, DeviceActivity.class));
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.btn_upgrade:
                startActivity(new Intent(this, UpgradeActivity.class));
                break;
        }
    }
}

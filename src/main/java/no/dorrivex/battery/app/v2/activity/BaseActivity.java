package no.dorrivex.battery.app.v2.activity;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    // 当前Activity，供子类和BaseFragment使用
    protected BaseActivity activity = this;

    /**
     * Toast显示消息
     * @param message 消息
     */
    public void showToast(Object message) {
        Toast.makeText(this, String.valueOf(message), Toast.LENGTH_SHORT).show();
    }
}

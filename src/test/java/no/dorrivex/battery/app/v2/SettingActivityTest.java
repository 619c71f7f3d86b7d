package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import no.dorrivex.battery.app.v2.activity.SettingActivity;

import org.junit.Test;

public class SettingActivityTest extends AppTestBase {

    private static int shown(SettingActivity settings, int imageViewId) {
        return shadowOf(((ImageView) settings.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void temperatureUnitIsKeptAndReachesTheOpenSummaryAtOnce() throws InterruptedException {
        connect(battery(1));
        assertEquals("25.0 °C", text(main, R.id.tv_temperature));
        SettingActivity settings = open(R.id.btn_setting, SettingActivity.class);
        assertEquals(R.drawable.shape_select, shown(settings, R.id.tempCIv));

        settings.findViewById(R.id.tempF).performClick();

        assertEquals("77.0 °F", text(main, R.id.tv_temperature));
        assertEquals(R.drawable.shape_no_select, shown(settings, R.id.tempCIv));
        assertEquals(R.drawable.shape_select, shown(settings, R.id.tempFIv));
        SettingActivity reopened = open(R.id.btn_setting, SettingActivity.class);
        assertEquals(R.drawable.shape_select, shown(reopened, R.id.tempFIv));
    }
}

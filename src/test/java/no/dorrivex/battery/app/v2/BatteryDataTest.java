package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertEquals;

import no.dorrivex.battery.app.v2.bean.BatteryData;

import org.junit.Test;

public class BatteryDataTest {

    @Test
    public void bmsTimeReadsBcdDateAndTime() {
        BatteryData data = new BatteryData();
        // 2024-12-25 as BCD digits, with the leading zero bits that toBinaryString drops.
        data.date = 0x00241225;
        // 13:45:30 with the AM/PM bit set: the 24-hour digits decide the hour.
        data.time = 0x00534530;
        assertEquals("2024-12-25 13:45:30", data.getBMSTime());
    }
}

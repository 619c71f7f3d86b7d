package no.dorrivex.battery.app.v2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import standin.StandInBattery;

public class SummaryPageTest extends AppTestBase {

    @Test
    public void summaryCombinesTheBatteriesInParallelAndInSeries() throws InterruptedException {
        StandInBattery first = battery(1);
        first.soc = 60;
        first.workStatus = 0x02;
        first.dischargeCurrent = 1000;
        first.cycles = 10;
        StandInBattery second = battery(2);
        Arrays.fill(second.cells, 3200);
        second.soc = 40;
        second.designCapacity = 500;
        second.workStatus = 0x02;
        second.dischargeCurrent = 500;
        second.temperature = 35;
        second.cycles = 20;
        connect(first, second);
        await(() -> text(main, R.id.tv_current).equals("-15.0 A"));

        assertEquals("50%", text(main, R.id.soc));
        assertEquals(0f, main.findViewById(R.id.dljt).getRotation(), 0.01f);
        assertEquals("52.00 V", text(main, R.id.voltage));
        assertEquals("150.0 Ah", text(main, R.id.capacity));
        assertEquals("-780.00 W", text(main, R.id.tv_power));
        assertEquals("30.0 °C", text(main, R.id.tv_temperature));
        assertEquals("15", text(main, R.id.tv_cycle));
        assertEquals("5h 0m", text(main, R.id.tv_time));

        main.findViewById(R.id.btn_series).performClick();
        assertEquals("104.00 V", text(main, R.id.voltage));
        assertEquals("75.0 Ah", text(main, R.id.capacity));
        assertEquals("-7.5 A", text(main, R.id.tv_current));
        assertEquals("5h 0m", text(main, R.id.tv_time));
    }
}

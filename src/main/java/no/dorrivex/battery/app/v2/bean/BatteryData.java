/*
 * Holds one battery pack's latest readings and the Bluetooth address they came from, and turns the
 * pack's packed date and time words into a yyyy-MM-dd HH:mm:ss string. getBMSTime reads only date
 * and time; the other fields are public and read directly, e.g. FragmentHome1 averages or sums
 * voltage, current, soc, temperature, designCapacity and cycleCount across packs.
 */
package no.dorrivex.battery.app.v2.bean;

import java.io.Serializable;
import java.util.Calendar;

import no.dorrivex.battery.app.v2.util.BluetoothManager;
import no.dorrivex.battery.app.v2.util.S;

public class BatteryData implements Serializable {
    public double voltage;
    public double current;
    public String powerStr;
    public String currentStr;
    public long soc;
    public long temperature;
    public long workStatus;
    public long outCurrent;
    public long inCurrent;
    public long cell1;
    public long cell2;
    public long cell3;
    public long cell4;
    public long cell5;
    public long cell6;
    public long cell7;
    public long cell8;
    public long cell9;
    public long cell10;
    public long cell11;
    public long cell12;
    public long cell13;
    public long cell14;
    public long cell15;
    public long cell16;
    // 存储该BMS时间
    public long time;
    /**
     * Packed date word that getBMSTime decodes together with time.
     */
    public long date;
    /**
     * FragmentHome2 matches this against each row's device address to decide which row to update.
     */
    public String address;
    public double designCapacity;
    public long cycleCount;

    /**
     * Each field is split into a tens and a units bit group, each group goes through parseBCDCode,
     * and the two results are joined as decimal text before parsing; month tens 1 and units 2 give
     * 12, set as Calendar month 11.
     */
    public String getBMSTime() {
        Calendar c = Calendar.getInstance();
        // toBinaryString drops leading zeros, so padding to 32 characters keeps the fixed bit
        // offsets below valid, with index 0 as the top bit of a 32-bit word.
        StringBuilder dateBinaryString = new StringBuilder(Long.toBinaryString(date));
        int length = dateBinaryString.length();
        for (int i = 0; i < 32 - length; i++) {
            dateBinaryString.insert(0, "0");
        }
        String year_10 = "" + BluetoothManager.parseBCDCode(dateBinaryString.substring(8, 12));
        String year = "" + BluetoothManager.parseBCDCode(dateBinaryString.substring(12, 16));
        // The two decoded year digits are prefixed with 20.
        c.set(Calendar.YEAR, Integer.parseInt("20" + year_10 + year));
        String month_10 = "" + BluetoothManager.parseBCDCode(dateBinaryString.substring(19, 20));
        String month = "" + BluetoothManager.parseBCDCode(dateBinaryString.substring(20, 24));
        c.set(Calendar.MONTH, Integer.parseInt(month_10 + month) - 1);
        String day_10 = "" + BluetoothManager.parseBCDCode(dateBinaryString.substring(26, 28));
        String day = "" + BluetoothManager.parseBCDCode(dateBinaryString.substring(28, 32));
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day_10 + day));
        StringBuilder timeBinnaryString = new StringBuilder(Long.toBinaryString(time));
        int length1 = timeBinnaryString.length();
        for (int i = 0; i < 32 - length1; i++) {
            timeBinnaryString.insert(0, "0");
        }
        c.set(Calendar.AM_PM, BluetoothManager.parseBCDCode(timeBinnaryString.substring(9, 10)));
        String hour_10 = "" + BluetoothManager.parseBCDCode(timeBinnaryString.substring(10, 12));
        String hour = "" + BluetoothManager.parseBCDCode(timeBinnaryString.substring(12, 16));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour_10 + hour));
        String minute_10 = "" + BluetoothManager.parseBCDCode(timeBinnaryString.substring(17, 20));
        String minute = "" + BluetoothManager.parseBCDCode(timeBinnaryString.substring(20, 24));
        c.set(Calendar.MINUTE, Integer.parseInt(minute_10 + minute));
        String second_10 = "" + BluetoothManager.parseBCDCode(timeBinnaryString.substring(25, 28));
        String second = "" + BluetoothManager.parseBCDCode(timeBinnaryString.substring(28, 32));
        c.set(Calendar.SECOND, Integer.parseInt(second_10 + second));
        return S.getTimeString(c.getTime(), "yyyy-MM-dd HH:mm:ss");
    }
}

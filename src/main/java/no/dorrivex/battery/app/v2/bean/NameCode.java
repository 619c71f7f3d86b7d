/*
 * Pairs a numeric code with a display name in public fields.
 */
package no.dorrivex.battery.app.v2.bean;

public class NameCode {
    public long code;
    public String name;

    public NameCode(long code, String name) {
        this.code = code;
        this.name = name;
    }
}

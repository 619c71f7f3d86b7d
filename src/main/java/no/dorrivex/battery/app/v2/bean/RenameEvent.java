package no.dorrivex.battery.app.v2.bean;

/**
 * Posted when a device gets a new display name.
 */
public class RenameEvent {
    private final String address;

    public RenameEvent(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}

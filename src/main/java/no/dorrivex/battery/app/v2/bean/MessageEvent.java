/*
 * Carries no data; FragmentHome1 receives it on EventBus to redraw its temperature.
 */
package no.dorrivex.battery.app.v2.bean;

public class MessageEvent {

    public MessageEvent() {
    }
}

/*
 * Carries one schedule entry for LocalTimeMonitor: a local hour as a fraction of a day's hours,
 * 18.5 for 18:30, and the state name.
 */
package rs.lib.time;

import rs.lib.mp.event.Event;

public class LocalTimeMonitorEvent extends Event {
    public float realHour;
    public String state;

    public LocalTimeMonitorEvent(float realHour, String state) {
        super("LocalTimeMonitorEvent");
        this.realHour = 0.0F;
        this.realHour = realHour;
        this.state = state;
    }

    @Override
    public String toString() {
        return "realHour: " + this.realHour + ", state=" + this.state;
    }
}

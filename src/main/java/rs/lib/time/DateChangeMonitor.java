/*
 * Wraps a MomentTicker for the given moment and adds no state or logic of its own, only two more
 * names for the ticker's inherited signal.
 */
package rs.lib.time;

import app.events.Signal;

/**
 * Tells when the local date of the moment changes; dateChangeSignal and changeSignal are the
 * ticker's signal.
 */
public class DateChangeMonitor extends MomentTicker {
    /**
     * Both fields take the value secondSignal holds once the superclass constructor has run. A
     * listener added through any of the three names therefore gets the same dispatches.
     */
    public final Signal dateChangeSignal = secondSignal;
    public final Signal changeSignal = secondSignal;

    public DateChangeMonitor(Moment moment) {
        super(moment);
    }
}

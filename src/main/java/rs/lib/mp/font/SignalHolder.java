package rs.lib.mp.font;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/*
Holds a signal; reset() does nothing by default.
 */
public class SignalHolder {
    /**
     * One signal per holder, created with the holder; reset() leaves it and its listeners
     * untouched.
     */
    private final Signal<Event> signal = new Signal<>(false, 1, null);

    public void reset() {
    }

    public final Signal<Event> getSignal() {
        return signal;
    }


}

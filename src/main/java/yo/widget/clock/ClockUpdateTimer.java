/*
 * Holds an update signal and a period of 1000 for clock update notifications. The constructor
 * builds two tick listeners: one only dispatches updateSignal, and one also restarts the timer
 * with the current period. The timer field starts null.
 */
package yo.widget.clock;

import app.core.SystemContext;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class ClockUpdateTimer {
    private long period;
    private Timer timer;
    public Signal<Void> updateSignal;

    public ClockUpdateTimer() {
        new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                updateSignal.dispatch(null);
            }
        };
        // On each tick: notify and restart the timer with the current period
        new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                // With no timer set, the listener returns without dispatching.
                if (timer == null) {
                    return;
                }
                timer.stop();
                updateSignal.dispatch(null);
                timer.setDelay(period);
                timer.start();
            }
        };
        // updateSignal is assigned after the listeners are created, because their bodies read it
        // only when they run.
        this.updateSignal = new Signal<Void>();
        this.period = 1000;
        SystemContext.getInstance().getContext();
    }
}

/*
 * Holds a Timer with a 1000 ms delay and a Signal; the listener built in the constructor, if
 * invoked, stops the timer, dispatches the signal, then restarts it.
 */
package yo.widget.clock;

import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class ClockRefreshTimer {
    private Timer timer;
    public Signal signal;
    private long delayMs;

    public ClockRefreshTimer() {
        // tick handler; it is not attached to the timer
        new Listener<Event>() {

            @Override
            public void onEvent(Event e) {
                timer.stop();
                signal.dispatch(null);
                // The delay is set again before each restart so a changed delayMs takes effect on
                // the next tick.
                timer.setDelay(delayMs);
                timer.start();
            }

        };
        signal = new Signal<>();
        delayMs = 1000;
        timer = new Timer(delayMs);
    }
}

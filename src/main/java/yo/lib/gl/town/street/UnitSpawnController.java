/*
 * Raises onSpawn once per scheduled delay, counting time from the ticker's frame deltas. Each
 * arrival must be armed by schedule. After a spawn the delay goes back to -1, and ticks do nothing
 * until schedule runs again. schedule reads the unit count, unit life and expected count that the
 * setters hold at the moment it is called.
 */
package yo.lib.gl.town.street;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.time.Ticker;

/**
 * Paces the arrivals of units (cars) so that about the expected number of them is present: each
 * unit stays averageUnitLife ms, so one arrives every averageUnitLife / expected ms on average,
 * later when there are more than expected. A fixed delay (not -1) replaces the pacing.
 */
public class UnitSpawnController {
    public final Signal<Event> onSpawn = new Signal<Event>();
    public long fixedDelay = -1;
    private final Ticker myTicker;
    private long myAverageUnitLife = 15000;
    private int myExpectedUnitCount = 0;
    private int myUnitCount = 0;
    private long myDelay = -1;
    private long myElapsed = 0;

    private final Listener<Event> onTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            tick(myTicker.frameDelta);
        }
    };

    public UnitSpawnController(Ticker ticker) {
        myTicker = ticker;
        ticker.onTick.add(onTick);
    }

    public void dispose() {
        myTicker.onTick.remove(onTick);
        // Clearing the delay makes isScheduled report false from here on.
        myDelay = -1;
    }

    public void setUnitCount(int value) {
        myUnitCount = value;
    }

    public void setAverageUnitLife(long value) {
        myAverageUnitLife = value;
    }

    public void setExpectedUnitCount(int value) {
        myExpectedUnitCount = value;
    }

    /**
     * Picks the delay of the next arrival; with no units expected there is none.
     */
    public void schedule() {
        myElapsed = 0;
        if (fixedDelay != -1) {
            myDelay = fixedDelay;
            return;
        }
        if (myExpectedUnitCount <= 0) {
            myDelay = -1;
            return;
        }
        // Example: a life of 15000 ms and 3 expected units give a mean of 5000 ms. With 5 units
        // present, the excess of 2 triples the mean to 15000 ms. The delay is then drawn evenly
        // between 7500 and 22500 ms.
        float mean = (float) myAverageUnitLife / myExpectedUnitCount;
        int excess = Math.max(0, myUnitCount - myExpectedUnitCount);
        mean *= 1 + excess;
        myDelay = (long) (mean * (0.5 + Math.random()));
    }

    public boolean isScheduled() {
        return myDelay != -1;
    }

    private void tick(long deltaMs) {
        if (myDelay == -1) return;
        myElapsed += deltaMs;
        if (myElapsed < myDelay) return;
        myDelay = -1;
        onSpawn.dispatch(new Event("spawn"));
    }
}

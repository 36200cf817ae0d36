/*
 * Tracks which entry of a day schedule of (hour, state) events is in force at a Moment's local
 * hour and announces each change on eventSignal. update() asks findCurrentIndex for the entry and
 * dispatches a copy of it when the index differs from the last one. While the moment is live it
 * then arms the timer for the next entry's hour through scheduleTick and computeDelay. The
 * moment's change signal and the timer's tick both lead back to update(), so the schedule is
 * rechecked when the moment is edited and when the next entry is due.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class LocalTimeMonitor {
    public Signal eventSignal;
    private Moment moment;
    private List<LocalTimeMonitorEvent> events;
    private Timer timer;
    private Listener<Event> momentListener;
    private Listener<Event> tickListener;
    /**
     * findCurrentIndex starts its search here and leaves it at the last position found, so small
     * moves in time take few steps.
     */
    private int cursor;
    /**
     * currentIndex starts at -1, so the first update always dispatches.
     */
    private int currentIndex = -1;
    private String name;

    private void update() {
        if (this.moment == null) {
        }
        else {
            if (this.events.size() == 0) {
            }
            else {
                int index = this.findCurrentIndex();
                if (this.currentIndex == index) {
                }
                else {
                    this.currentIndex = index;
                    LocalTimeMonitorEvent currentEvent = (LocalTimeMonitorEvent)this.events.get(this.currentIndex);
                    LocalTimeMonitorEvent event = new LocalTimeMonitorEvent(currentEvent.realHour, currentEvent.state);
                    this.eventSignal.dispatch((Object)event);
                }

                // The timer is re-armed on every update while live, even when the index did not
                // change.
                if (this.moment.isLive()) {
                    this.scheduleTick();
                }

            }
        }
    }

    // Moves the cursor from its last position to the last event whose hour is not after the current hour.
    private int findCurrentIndex() {
        // Needs the events sorted by realHour and non-empty. With entries at 6, 12 and 18, cursor
        // 0 and hour 14, it steps to index 1, then to 2, finds 14 < 18 and steps back, returning 1
        // with cursor 1.
        float hour = this.moment.getLocalRealHour();
        int size = this.events.size();
        int safetyCount = 1000;
        do {
            if (hour >= this.events.get(this.cursor).realHour) {
                do {
                    int index = this.cursor;
                    if (index == size - 1) {
                        return index;
                    }

                    index++;
                    this.cursor = index;
                    if (hour < this.events.get(index).realHour) {
                        return --this.cursor;
                    }
                } while (--safetyCount != 0);
                // safetyCount is shared by both loops and caps them at 1000 steps; running out
                // logs and gives index 0.
                DebugLog.logSevere("Infinite loop in LocalTimeMonitor");
                return 0;
            }

            int index = this.cursor;
            // Before the first entry of the day the last entry still holds: hour 3 with entries at
            // 6, 12 and 18 gives index 2 and leaves cursor at 0.
            if (index == 0) {
                size--;
                return size;
            }

            index--;
            this.cursor = index;
        } while (--safetyCount != 0);
        DebugLog.logSevere("Infinite loop in LocalTimeMonitor");
        return 0;
    }

    private long computeDelay() {
        float currentHour = this.moment.getLocalRealHour();
        // The next entry wraps to index 0 after the last. At 14.5 h with the next at 18 the delay
        // is 3.5 h, 12_600_000 ms; at 20 h with the next at 6, -14 + 24 gives 10 h, 36_000_000 ms.
        int nextIndex = (this.currentIndex + 1) % this.events.size();
        float removeAfter = ((LocalTimeMonitorEvent)this.events.get(nextIndex)).realHour;
        float delay = removeAfter - currentHour;
        long delayMs = (long)((delay < 0.0F ? delay + 24.0F : delay) * 60.0F * 60.0F * 1000.0F);
        if (delayMs < 0L) {
            DebugLog.logSevere("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=" + this.name);
            delayMs = 0L;
        }

        return delayMs;
    }

    private void scheduleTick() {
        Moment moment = this.moment;
        // The timer runs only for a live moment with at least one entry, so a fixed moment is
        // rechecked only through its change signal.
        if ((moment == null || !moment.isLive() || this.events.size() == 0 ? 1 : 0)!=0) {
            this.timer.stop();
        } else {
            long delay = this.computeDelay();
            this.timer.setDelay(delay);
            this.timer.start();
        }
    }

    public LocalTimeMonitor() {
        this((Moment)null);
    }

    public LocalTimeMonitor(Moment moment) {
        // A moment change runs update and then re-arms the timer; a timer tick needs only update,
        // which re-arms while live.
        this.momentListener = (e) -> {
            this.update();
            this.scheduleTick();
        };
        this.tickListener = (e) -> {
            this.update();
        };
        this.cursor = 0;
        if (moment != null) {
            this.moment = moment;
            moment.changeSignal.add(this.momentListener);
        }

        this.timer = new Timer(1000L);
        this.timer.getTickEvent().add((Listener)this.tickListener);
        this.events = (List)(new ArrayList());
        this.scheduleTick();
        this.eventSignal = new Signal();
    }

    public void setMoment(Moment moment) {
        // A null moment is logged and ignored, and the previous moment stays attached.
        if (moment == null) {
            DebugLog.logSevere("LocalTimeMonitor.setMoment(), moment is undefined");
        } else if (moment != this.moment) {
            Moment previous = this.moment;
            if (previous != null) {
                previous.changeSignal.removeListener(this.momentListener);
            }

            this.moment = moment;
            moment.changeSignal.add(this.momentListener);
            this.update();
            this.scheduleTick();
        }
    }

    public static void sortEvents(List<LocalTimeMonitorEvent> events) {
        Collections.sort(events, (event1, event2) -> {
            return Float.compare(event1.realHour, event2.realHour);
        });
    }

    public LocalTimeMonitorEvent getCurrentEvent() {
        if (this.currentIndex == -1) {
            return null;
        }
        else {
            return this.currentIndex > this.events.size() - 1 ? null : (LocalTimeMonitorEvent)this.events.get(this.currentIndex);
        }
    }

    public String getStateName() {
        LocalTimeMonitorEvent currentEvent = this.getCurrentEvent();
        return currentEvent != null ? currentEvent.state : null;
    }

    public void setEvents(List<LocalTimeMonitorEvent> events) {
        // Sorts the caller's list in place and keeps that list itself. Resetting cursor and
        // currentIndex makes the next update dispatch the current entry even when its index is
        // unchanged.
        sortEvents(events);
        this.events = events;
        this.cursor = 0;
        this.currentIndex = -1;
        if (moment != null) {
            update();
        }
    }

    public void stop() {
        // The tick listener is added only in the constructor, so after this the timer no longer
        // drives updates.
        this.timer.stop();
        this.timer.getTickEvent().remove((Listener)this.tickListener);
        if (this.moment != null) {
            this.moment.changeSignal.removeListener(this.momentListener);
        }

    }

    public String getState() {
        return getStateName();
    }

    public void dispose() {
        stop();
    }
}

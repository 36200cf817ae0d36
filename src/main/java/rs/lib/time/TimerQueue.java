/*
 * Keeps TimerEvents sorted by fire time and drives one Timer so that it wakes for the earliest
 * event; each tick removes the head, runs it with canceled false and re-arms for the next event.
 * Fire times live on a clock that leaves out paused time. totalPausedTime is subtracted from the
 * wall clock both when an event is added and when the delay is computed, so pausing pushes every
 * pending event later. The queue starts paused, and cleared or removed events are run with
 * canceled true. No method may be called after dispose, which nulls the timer and the list.
 */
package rs.lib.time;

import java.util.ArrayList;

import app.core.DebugLog;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class TimerQueue {
    private ArrayList<TimerEvent> events;
    /**
     * Set in the constructor, so the time before the first setRunning(true) counts as paused.
     */
    private long pausedAt = -1;
    private Listener<Event> eventListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            events.remove(0).run(false);
            scheduleNext();
        }
    };
    private boolean running = false;
    private Timer timer;
    private long totalPausedTime = 0;

    public TimerQueue() {
        timer = new Timer(1000);
        events = new ArrayList<>();
        pausedAt = System.currentTimeMillis();
    }

    private void scheduleNext() {
        if (!timer.isRunning()) return;
        timer.stop();

        if (!running) return;

        if (events.size() == 0) return;
        TimerEvent e = events.get(0);
        long now = System.currentTimeMillis();
        now -= totalPausedTime;
        // Overdue events get delay 0; with ms 5000 and an adjusted now of 4200, the timer waits
        // 800 ms.
        long delay = Math.max(0, e.ms - now);
        timer.setDelay(delay);

        timer.start();
    }

    private void updateTimerState() {
        boolean targetState = running && events.size() != 0;

        if (timer.isRunning() == targetState) return;

        if (targetState) {
            timer.getEvent().addListener(eventListener);
        } else {
            timer.getEvent().removeListener(eventListener);
        }

        timer.setRunning(targetState);
        if (targetState) {
            scheduleNext();
        }
    }

    public void clearEvents() {
        int n = events.size();
        for (int i = 0; i < n; i++) {
            TimerEvent e = events.get(i);
            e.run(true);
        }

        events = new ArrayList<>();
        updateTimerState();
    }

    public void refresh() {
        if (timer.isRunning() && events.size() != 0 && running) {
            scheduleNext();
        }

        updateTimerState();
    }

    public void dispose() {
        clearEvents();
        setRunning(false);

        timer = null;
        events = null;
    }

    public void setRunning(boolean v) {
        if (running == v) return;

        running = v;
        if (!v) {
            pausedAt = System.currentTimeMillis();
        } else if (pausedAt != -1) {
            // Pausing at 10000 and resuming at 13000 adds 3000, so every pending event fires 3 s
            // later in wall time than first planned.
            totalPausedTime += System.currentTimeMillis() - pausedAt;
        }

        updateTimerState();
    }

    public void removeEvent(TimerEvent e) {
        int i = events.indexOf(e);
        if (i == -1) {
            DebugLog.logSevere("TimerQueue.removeEvent(), event not found");
            return;
        }
        events.remove(i);

        e.run(true);
        updateTimerState();

        if (i == 0) {
            scheduleNext();
        }
    }

    public TimerEvent addEvent(TimerEvent e) {
        long now = System.currentTimeMillis();
        now -= totalPausedTime;
        e.ms = now + e.delay;

        int l = events.size();
        int i = 0;
        while (i < l) {
            TimerEvent candidate = events.get(i);
            // Using >= places a new event after others with the same fire time, so ties fire in
            // the order they were added.
            if (e.ms >= candidate.ms) {
                i++;
            } else {
                break;
            }
        }

        events.add(i, e);

        updateTimerState();

        if (i == 0) {
            scheduleNext();
        }

        return e;
    }

    public TimerEvent add(TimerEvent e) {
        return addEvent(e);
    }

    public void remove(TimerEvent e) {
        removeEvent(e);
    }
}

/*
 * Watches a Moment and signals at local-time boundaries: secondSignal when DateUtil.toDays of the
 * current local time changes, and onChange when the named trigger in force changes. Each check
 * runs when the moment's changeSignal fires and when one of two Timers ticks. While the moment is
 * live each check re-arms its timer for the next boundary; for a fixed moment the timers stay
 * stopped and only moment changes cause a recheck.
 */
package rs.lib.time;

import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;

public class MomentTicker {
    private Moment moment;
    private Listener<Event> momentListener = (e) -> {
        update();
    };
    private Listener<Event> tickListener = (e) -> {
        update();
    };
    public Signal secondSignal;
    private Timer timer;
    /**
     * Last DateUtil.toDays value seen; as it starts at 0, the first update dispatches unless that
     * value is 0.
     */
    private long lastSecond;

    private void update() {
        long t = moment.getCurrentLocalTime();
        scheduleNextTick(t);
        long tt = DateUtil.toDays(t);
        if (lastSecond != tt) {
            lastSecond = tt;
            secondSignal.dispatch((Object)null);
        }

    }

    private long computeDelayToNextSecond(long localTime) {
        long startOfDayTime = DateUtil.startOfDay(localTime);
        // Time until one second past the next local midnight: at 23:00 local, 3_600_000 + 1000 =
        // 3_601_000 ms.
        long t = startOfDayTime + 86400000L + 1000L - localTime;
        return t;
    }

    private void scheduleNextTick(long localTime) {
        this.timer.stop();
        if (!this.moment.isLive()) {
        }
        else {
            long delay = this.computeDelayToNextSecond(localTime);
            this.timer.setDelay(delay);
            this.timer.start();
        }

    }

    public MomentTicker(Moment moment) {
        this.secondSignal = new Signal();
        this.moment = moment;
        moment.changeSignal.add(this.momentListener);
        this.timer = new Timer(1000L);
        this.timer.getTickEvent().add((Listener)this.tickListener);
        this.update();
    }

    public void dispose() {
        this.moment.changeSignal.removeListener(this.momentListener);
        this.timer.getTickEvent().remove((Listener)this.tickListener);
        this.timer.stop();
    }

    public Signal onChange = new Signal();
    private java.util.List<TimeTrigger> triggers;
    private String state;
    private Timer triggerTimer;
    private final Listener<Event> triggerListener = (e) -> updateState();

    /**
     * The triggers of the day; getState() is then the name of the trigger passed last, and
     * onChange is dispatched when it changes.
     */
    public void setTriggers(java.util.List<TimeTrigger> value) {
        // The listener and trigger timer are set up on the first call; later calls only swap the
        // list.
        if (triggers == null) {
            moment.changeSignal.add(triggerListener);
            triggerTimer = new Timer(1000L);
            triggerTimer.getTickEvent().add((Listener) triggerListener);
        }
        triggers = value;
        updateState();
    }

    public String getState() {
        return state;
    }

    public void stop() {
        if (triggerTimer != null) {
            triggerTimer.stop();
            triggerTimer.getTickEvent().remove((Listener) triggerListener);
            moment.changeSignal.removeListener(triggerListener);
        }
        dispose();
    }

    private void updateState() {
        if (triggers == null || triggers.isEmpty()) return;
        float hour = moment.getLocalRealHour();
        TimeTrigger last = null;
        TimeTrigger latest = null;
        TimeTrigger next = null;
        TimeTrigger earliest = null;
        // One pass finds the last trigger at or before the hour, the next one after it, and the
        // day's latest and earliest for wrapping.
        for (TimeTrigger t : triggers) {
            if (t.time <= hour && (last == null || t.time > last.time)) last = t;
            if (t.time > hour && (next == null || t.time < next.time)) next = t;
            if (latest == null || t.time > latest.time) latest = t;
            if (earliest == null || t.time < earliest.time) earliest = t;
        }
        // Before the first trigger of the day, the last one of yesterday holds.
        if (last == null) last = latest;
        // After the last trigger of the day the first one of the next day is due.
        if (next == null) next = earliest;
        triggerTimer.stop();
        if (moment.isLive()) {
            float hours = next.time - hour;
            if (hours <= 0) hours += 24;
            // Delay to the next trigger plus one second: with triggers at 6 and 20 and hour 21, 6
            // - 21 + 24 = 9 h gives 32_401_000 ms.
            triggerTimer.setDelay((long) (hours * 3600000L) + 1000L);
            triggerTimer.start();
        }
        // onChange fires only when the name differs from the stored state, so the first call with
        // a null state always fires.
        if (last.name.equals(state)) return;
        state = last.name;
        onChange.dispatch((Object) null);
    }
}

/*
 * Runs a repeating or limited tick on the shared Controller clock from TimeUtils and reports each
 * tick through one Signal. start() records the start time and posts tickTask after delay. Each run
 * of the task raises repeatCount, stops the timer once a non-zero repeatLimit is reached,
 * dispatches tickEvent and posts itself again while the timer still runs. stop(), setDelay() and
 * dispose() all act through the running flag that the task reads first, and most remaining public
 * members are other names that forward to these.
 */
package rs.lib.mp.time;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.core.ErrorLogger;
import rs.lib.core.TimeUtils;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public final class Timer {
    private Signal<Event> tickEvent;
    private final Controller scheduler;
    /**
     * Posted by start() and by itself; tick() reads running first, so a run arriving after stop()
     * dispatches nothing.
     */
    private final Function0<Unit> tickTask;
    private boolean running;
    private long delay;
    /**
     * 0 means no limit; any other value stops the timer after that many ticks.
     */
    private int repeatLimit;
    private int repeatCount;
    private int ticksDone;
    /**
     * Set by start(); before any start, getElapsed subtracts 0 and so returns the raw clock
     * reading.
     */
    private long startTime;

    static {
        new Companion(null);
    }

    public Timer(long delay) {
        this(delay, 0);
    }

    /**
     * Throws IllegalStateException when TimeUtils has no clock, since every post goes to that
     * scheduler.
     */
    public Timer(long delay, int repeatLimit) {
        this.tickEvent = new Signal(false, 1, null);
        Controller clock = TimeUtils.getClock();
        if (clock == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            this.scheduler = clock;
            if (delay > Long.MAX_VALUE) {
                ErrorLogger.instance.setLongKey("delay", delay);
                ErrorLogger.instance.recordException((new IllegalStateException("RsTimer(), delay is too big, , shrinked")));
                delay = Long.MAX_VALUE;
            }

            this.running = false;
            this.delay = delay;
            this.repeatLimit = repeatLimit;
            this.tickTask = new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    this.execute();
                    return Unit.INSTANCE;
                }

                public void execute() {
                    // The tick body runs only while the scheduler's isPaused() is true; otherwise
                    // the task passes itself to postDeferred instead.
                    if (Timer.readScheduler(Timer.this).isPaused()) {
                        this.tick();
                    }
                    else {
                        Timer.readScheduler(Timer.this).postDeferred((Function0)this);
                    }

                }

                private void tick() {
                    if (Timer.this.isRunning()) {
                        Timer timer = Timer.this;
                        // With repeatLimit 3, the third tick raises the count to 3 and stop() sets
                        // it back to 0; listeners are still dispatched once more, and no further
                        // tick is posted. A listener reading getRepeatCount() on that last tick
                        // sees 0.
                        Timer.setRepeatCount(timer, timer.getRepeatCount() + 1);
                        // the current limit, including one set after construction
                        if (Timer.this.repeatLimit != 0 && Timer.this.getRepeatCount() >= Timer.this.repeatLimit) {
                            Timer.this.stop();
                        }

                        // Dispatch comes after a possible stop, so listeners may start or stop the
                        // timer. The re-post below reads running again after them and replaces
                        // the tick that a listener's restart has posted.
                        Timer.this.getTickEvent().dispatch((Event)null);
                        if (Timer.this.isRunning()) {
                            Timer.readScheduler(Timer.this).postOnce((Function0)this);
                            Timer.readScheduler(Timer.this).postDelayed((Function0)this, Timer.readDelay(Timer.this));
                        }
                    }

                }
            };
        }
    }

    public static final long readDelay(Timer timer) {
        return timer.delay;
    }

    public static final Controller readScheduler(Timer timer) {
        return timer.scheduler;
    }

    /**
     * Writes the counter itself, whereas the instance setRepeatCount(int) sets repeatLimit.
     */
    public static final void setRepeatCount(Timer timer, int value) {
        timer.repeatCount = value;
    }

    public final Signal<Event> getTickEvent() {
        return this.tickEvent;
    }

    /**
     * This and every other Signal getter of the class hand out the one tickEvent, so a listener
     * added through any of them hears every tick.
     */
    public final Signal<Event> getDispatcher() {
        return getTickEvent();
    }

    public final Signal<Event> getOnTick() {
        return this.tickEvent;
    }

    public final Signal<Event> getSignal() {
        return this.tickEvent;
    }

    public final Signal<Event> getEvent() {
        return this.tickEvent;
    }

    public final Signal<Event> getTickSignal() {
        return this.tickEvent;
    }

    public final Signal<Event> getEventDispatcher() {
        return this.tickEvent;
    }

    /**
     * Stops the timer and drops its listeners.
     */
    public final void dispose() {
        this.stop();
        this.tickEvent.removeAll();
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final long getDelay() {
        return this.delay;
    }

    public final void setDelay(long value) {
        // An equal value changes nothing, not even the schedule. A different value on a running
        // timer restarts it, so the next tick comes a full new delay from now and repeatCount
        // returns to 0.
        if (this.delay != value) {
            if (value > Long.MAX_VALUE) {
                ErrorLogger.instance.setLongKey("delay", value);
                ErrorLogger.instance.recordException((Throwable)(new IllegalStateException("RsTimer.setDelay(), delay is too big, shrinked")));
                value = Long.MAX_VALUE;
            }

            if (this.running) {
                this.stop();
                this.delay = value;
                this.start();
            }
            else {
                this.delay = value;
            }

        }
    }

    public final void setRepeatCount(int value) {
        setRepeatLimit(value);
    }

    public final int getRepeatCount() {
        return this.repeatCount;
    }

    public final void setRepeatLimit(int value) {
        this.repeatLimit = value;
    }

    public final long getElapsed() {
        return TimeUtils.currentTimeMillis() - this.startTime;
    }

    public final int getTicksDone() {
        return this.ticksDone;
    }

    public final void start() {
        if (!this.running) {
            if (this.repeatLimit != 0) {
                this.repeatCount = 0;
            }

            this.running = true;
            this.startTime = TimeUtils.currentTimeMillis();
            // The first tick comes one full delay after start, not at once.
            this.scheduler.postDelayed(this.tickTask, this.delay);
        }
    }

    public final void stop() {
        if (this.running) {
            this.running = false;
            // repeatCount returns to 0 on every stop, so a restarted timer counts its limit from
            // the beginning.
            this.scheduler.postOnce(this.tickTask);
            this.repeatCount = 0;
        }
    }

    public final void setRunning(boolean value) {
        if (this.running != value) {
            if (value) {
                this.start();
            }
            else {
                this.stop();
            }

        }
    }

    /**
     * Only stops; delay and repeatLimit keep their values.
     */
    public final void reset() {
        this.stop();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final void setEnabled(boolean value) {
        setRunning(value);
    }

    /**
     * An identity hash code, which two timers may share.
     */
    public final int getUin() {
        return System.identityHashCode(this);
    }

    public final Signal<Event> getEvents() {
        return this.tickEvent;
    }

    public final Signal<Event> getEventCenter() {
        return this.tickEvent;
    }

    public final void setPlay(boolean value) {
        setRunning(value);
    }

    /**
     * Ticks per second.
     */
    public final float getRate() {
        // Float division: a delay of 250 gives 4.0, and a delay of 0 gives Infinity.
        return 1000f / this.delay;
    }

    public final void setInterval(long value) {
        setDelay(value);
    }

    public final void setPlaying(boolean value) {
        setRunning(value);
    }

    /**
     * The time between ticks, in milliseconds.
     */
    public final long getDelta() {
        return this.delay;
    }

    /**
     * Milliseconds since the last start().
     */
    public final long getTime() {
        return getElapsed();
    }
}

/*
 * Drives per-frame updates from a Timer: while enabled, each tick measures the milliseconds since
 * the previous tick, stores them in frameDelta and its other-named fields, and dispatches
 * frameSignal. setPaused switches the timer, the frame listener and the optional TimerQueue
 * together.
 */
package rs.lib.time;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class Ticker {
    public Signal<Event> frameSignal;
    public Signal<Event> onTick;
    private TimerQueue frameClock;
    public long frameDelta;
    /**
     * -1 marks that no frame has been seen since the last switch, so the next frame's delta is 0.
     */
    private long lastFrameTime;
    private long totalElapsed;
    private Timer timer;
    private boolean paused;
    private Listener<Event> frameListener = (Listener<Event>) new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            Ticker.this.frameDelta = 0L;
            long t = System.currentTimeMillis();
            if (Ticker.this.lastFrameTime != -1L) {
                Ticker.this.frameDelta = t - Ticker.this.lastFrameTime;
            }

            Ticker.this.lastFrameTime = t;
            Ticker.this.deltaMs = Ticker.this.delta = Ticker.this.timeDelta = Ticker.this.dt = Ticker.this.frameDelta;
            Ticker.this.time = t;
            Ticker.this.frameSignal.dispatch((Event)null);
        }
    };

    public long getLastFrameTime() {
        return this.lastFrameTime;
    }

    public TimerQueue getFrameClock() {
        if (this.frameClock == null) {
            this.frameClock = new TimerQueue();
            // The new clock takes paused as its running state, matching setPaused.
            this.frameClock.setRunning(this.paused);
        }

        return this.frameClock;
    }

    public void dispose() {
        if (this.timer != null) {
            this.timer.stop();
            this.timer = (Timer)null;
        }

        if (this.frameClock != null) {
            this.frameClock.dispose();
            this.frameClock = (TimerQueue)null;
        }

    }

    public void setPaused(boolean value) {
        if (this.paused != value) {
            this.paused = value;
            long t = System.currentTimeMillis();
            // setPaused(true) runs the timer and attaches frameListener; false stops it and
            // detaches the listener.
            this.timer.setRunning(value);
            if (value) {
                if (!Float.isNaN((float)this.lastFrameTime)) {
                    this.totalElapsed += t - this.lastFrameTime;
                }

                this.timer.getTickEvent().add((Listener)this.frameListener);
            }
            else {
                this.timer.getTickEvent().remove((Listener)this.frameListener);
            }

            this.lastFrameTime = -1L;
            if (this.frameClock != null) {
                this.frameClock.setRunning(value);
            }

        }
    }

    public Ticker() {
        // At uiScale 1 the delay truncates to 33 ms, about 30 ticks a second; uiScale 2 gives 16
        // ms.
        this.timer = new Timer((long)(33.333332F / DebugLog.uiScale));
        this.frameSignal = new Signal();
        this.onTick = this.frameSignal;
        this.tickEvent = this.listeners = this.frameSignal;
        this.lastFrameTime = -1L;
    }

    /**
     * The names that callers use for frameDelta, the time of the last frame and frameSignal.
     */
    public long deltaMs, delta, timeDelta, dt, time;
    public Signal<Event> tickEvent, listeners;

    public void setPlay(boolean value) {
        setPaused(value);
    }

    public void setEnabled(boolean value) {
        setPaused(value);
    }
}

/*
 * Subclasses call scheduleNext() to put a single TimerEvent on the shared context's timer queue,
 * and onTimer() runs when it fires; playSound() takes an entry from the context's pool and plays
 * it. At most one event is pending at a time. It is held in myPendingEvent, which cancelPending()
 * and isPending() read.
 */
package yo.lib.sound;

import app.audio.SoundManager;

import rs.lib.time.TimerEvent;

/**
 * Base of the controllers that play one-shot sounds from the context's pool at random moments,
 * scheduled on the context's timer queue. update() re-reads the context.
 */
public abstract class MultiSoundController {
    protected UniversalSoundContext mySoundContext;
    protected SoundManager myPool;
    private TimerEvent myPendingEvent;

    public MultiSoundController(UniversalSoundContext context) {
        mySoundContext = context;
        myPool = context.pool;
    }

    public abstract void update();

    /**
     * Called when the delay given to scheduleNext() has passed.
     */
    protected void onTimer() {
    }

    /**
     * Replaces the pending timer, if any, with one that calls onTimer() after delay ms of play.
     */
    protected void scheduleNext(long delay) {
        // Dropping the old event first keeps at most one pending timer per controller.
        cancelPending();
        TimerEvent event = new TimerEvent(delay) {
            @Override
            public void run(boolean canceled) {
                // The field is cleared only if it still points to this event, so a replaced event
                // that runs late cannot erase its successor.
                if (myPendingEvent == this) myPendingEvent = null;
                if (canceled) return;
                onTimer();
            }
        };
        myPendingEvent = event;
        mySoundContext.timerQueue.add(event);
    }

    protected void cancelPending() {
        TimerEvent event = myPendingEvent;
        if (event == null) return;
        myPendingEvent = null;
        mySoundContext.timerQueue.remove(event);
    }

    protected boolean isPending() {
        return myPendingEvent != null;
    }

    /**
     * Plays "yolib/" + name; pan goes from -1 (left) to 1 (right).
     */
    protected void playSound(String name, float volume, float pan) {
        SoundManager.SoundEntry entry = myPool.get("yolib/" + name);
        entry.priority = 0;
        entry.pan = pan;
        // Volume is clamped to 0..1, e.g. 1.3 plays at 1 and -0.2 at 0; pan is passed as given.
        entry.volume = Math.min(1, Math.max(0, volume));
        entry.play();
    }
}

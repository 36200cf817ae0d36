/*
 * A one-second Timer counts down to the next idle sound; it runs only once start() and
 * setPlay(true) have both been called, and the pool is enabled only while playing. Each tick
 * subtracts the timer delay, and when the count reaches 0 it picks a new pause of 20 to 60 s and
 * plays a sound for the role. startSound() goes straight to the pool with the pan clamped to
 * -1..1. After dispose() releases the pool, startSound() does nothing.
 */
package yo.lib.sound;

import app.audio.AudioSession;
import app.audio.FloatSource;
import app.audio.SoundManager;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

/**
 * The voice of a walking animal: role 0 is a horse (snorts, now and then a neigh), role 1 a cow
 * (moos). Once started and while playing it makes a sound every 20 to 60 seconds; startSound()
 * plays one at once. The pan comes from providePan, -1 (left) to 1 (right).
 */
public class HorseSoundController {
    public static final String[] NEIGH = {"horse_neigh-01", "horse_neigh-02"};
    public static final String[] SNORT = {"horse_snort-01", "horse_snort-02", "horse_snort-03"};
    public static final String[] MOO = {"cow_moo-01", "cow_moo-02", "cow_moo-03"};

    public FloatSource providePan;

    private final int myRole;
    private SoundManager myPool;
    /**
     * Ticks every 1000 ms; the countdown subtracts this delay, so it is only as precise as one
     * tick.
     */
    private final Timer myTimer = new Timer(1000);
    private long myMsToNextSound;
    private boolean myIsStarted = false;
    private boolean myIsPlay = false;

    private final Listener<Event> onTick = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Example: a pause of 20500 ms drops to 500 after 20 ticks and fires on the 21st,
            // about 21 s after start.
            myMsToNextSound -= myTimer.getDelay();
            if (myMsToNextSound > 0) return;
            myMsToNextSound = randomPause();
            String name = pickIdleSound();
            if (name != null) startSound(name);
        }
    };

    public HorseSoundController(AudioSession session, int role) {
        myRole = role;
        myPool = new SoundManager(session);
        // Disabled until setPlay(true), so nothing sounds before play is requested.
        myPool.setEnabled(false);
        myTimer.getTickEvent().add(onTick);
    }

    private static long randomPause() {
        return (long) RandomUtils.randomLerp(20000, 60000);
    }

    private String pickIdleSound() {
        if (myRole == 0) {
            // About one idle sound in ten is a neigh; the rest are snorts.
            return RandomUtils.pickFromArray(Math.random() < 0.1 ? NEIGH : SNORT);
        }
        if (myRole == 1) {
            return RandomUtils.pickFromArray(MOO);
        }
        // Any other role has no idle sound, so its ticks play nothing.
        return null;
    }

    public void start() {
        myIsStarted = true;
        // Each start() begins a fresh pause, so a restart does not sound at once.
        myMsToNextSound = randomPause();
        validateTimer();
    }

    public void setPlay(boolean value) {
        // Repeated calls with the same value do nothing.
        if (myIsPlay == value) return;
        myIsPlay = value;
        myPool.setEnabled(value);
        validateTimer();
    }

    private void validateTimer() {
        myTimer.setRunning(myIsStarted && myIsPlay);
    }

    /**
     * Plays "yolib/" + name; a null name plays nothing.
     */
    public void startSound(String name) {
        if (name == null || myPool == null) return;
        float pan = providePan != null ? providePan.run() : 0;
        SoundManager.SoundEntry entry = myPool.load("yolib/" + name);
        entry.priority = 0;
        // Clamped, so a provider returning 3 plays fully right.
        entry.pan = Math.min(1, Math.max(-1, pan));
        entry.volume = 0.5f;
        entry.play();
    }

    public void dispose() {
        myTimer.dispose();
        myPool.release();
        myPool = null;
    }
}

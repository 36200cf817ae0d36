/*
 * Uses the same timer scheme as the bird controller: update() turns the sun elevation and
 * precipitation intensity into a bark rate and reschedules only on a change, and onTimer() plays
 * one random bark and schedules the next.
 */
package yo.lib.sound;

import rs.lib.util.RandomUtils;

/**
 * Distant dogs barking now and then, more often at night; they keep quiet in heavy precipitation.
 */
public class DogMultiSoundController extends MultiSoundController {
    private static final String[] NAMES = {"dog-05", "dog-06", "dog-07", "dog-08"};

    /**
     * Barks per minute; 0 means silence.
     */
    private float myRate = 0;

    public DogMultiSoundController(UniversalSoundContext context) {
        super(context);
    }

    @Override
    public void update() {
        UniversalSoundContext c = mySoundContext;
        float rate = 0;
        // Light precipitation does not stop the barking; an unknown sun elevation does.
        if (!Double.isNaN(c.sunElevation) && !"heavy".equals(c.precipitationIntensity)) {
            rate = c.sunElevation < 0 ? 1 : 0.3f;
        }
        if (myRate == rate) return;
        myRate = rate;
        if (rate == 0) {
            cancelPending();
            return;
        }
        scheduleNext(randomDelay());
    }

    private long randomDelay() {
        // Example: rate 1 gives 30 to 90 s between barks, and rate 0.3 gives 60000 / 0.3 = 200000
        // ms times 0.5 to 1.5, so 100 to 300 s.
        return (long) (60000 / myRate * RandomUtils.randomLerp(0.5f, 1.5f));
    }

    @Override
    protected void onTimer() {
        String name = RandomUtils.pickFromArray(NAMES);
        playSound(name, RandomUtils.randomLerp(0.05f, 0.15f), RandomUtils.randomLerp(-1, 1));
        scheduleNext(randomDelay());
    }
}

/*
 * Turns the context's readings into a song rate and lets the MultiSoundController timer play
 * random bird clips at that rate. update() reschedules only when the rate changes, and onTimer()
 * plays one clip and schedules the next, so songs keep coming until the rate drops to 0 and the
 * pending one is cancelled.
 */
package yo.lib.sound;

import rs.lib.util.RandomUtils;

/**
 * Bird song at random moments from dawn to dusk: often around sunrise, now and then in the day,
 * never at night, in precipitation or in hard frost.
 */
public class BirdMultiSoundController1 extends MultiSoundController {
    private static final String[] NAMES = {"bird-01", "bird-02", "bird-03", "bird-04", "bird-05", "bird-06"};

    /**
     * Sounds per minute; 0 means silence.
     */
    private float myRate = 0;

    public BirdMultiSoundController1(UniversalSoundContext context) {
        super(context);
    }

    @Override
    public void update() {
        UniversalSoundContext c = mySoundContext;
        float rate = 0;
        // An unknown temperature does not count as frost.
        boolean frost = !Float.isNaN(c.temperature) && c.temperature < -5;
        if (!Double.isNaN(c.sunElevation) && c.sunElevation > -6 && !c.isPrecipitation() && !frost) {
            // Morning chorus while the sun is low, fewer songs later in the day.
            rate = c.sunElevation < 10 ? 6 : 2;
        }
        // With the same rate the pending timer keeps running, so repeated updates do not push the
        // next song back.
        if (myRate == rate) return;
        myRate = rate;
        if (rate == 0) {
            cancelPending();
            return;
        }
        scheduleNext(randomDelay());
    }

    private long randomDelay() {
        // Example: rate 6 gives 10000 ms times 0.5 to 1.5, so 5 to 15 s; rate 2 gives 15 to 45 s.
        // Never reached with rate 0.
        return (long) (60000 / myRate * RandomUtils.randomLerp(0.5f, 1.5f));
    }

    @Override
    protected void onTimer() {
        String name = RandomUtils.pickFromArray(NAMES);
        playSound(name, RandomUtils.randomLerp(0.1f, 0.3f), RandomUtils.randomLerp(-1, 1));
        scheduleNext(randomDelay());
    }
}

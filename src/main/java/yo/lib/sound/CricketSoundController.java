/*
 * Keeps one looping crickets sound registered with the context; each update() works out a volume
 * from the temperature and the sun and plays the loop only when that volume is above 0.
 */
package yo.lib.sound;

import app.audio.PooledSound;

import rs.lib.util.MathUtils;

/**
 * Crickets in warm dry weather: a loop, loudest at night, quieter in the day, silent below 12
 * degrees Celsius or in precipitation.
 */
public class CricketSoundController {
    private final UniversalSoundContext mySoundContext;
    private final PooledSound mySound;

    public CricketSoundController(UniversalSoundContext context) {
        mySoundContext = context;
        mySound = new PooledSound(context.session, "yolib/crickets_loop_1.ogg");
        mySound.loop = -1;
        context.add(mySound);
    }

    public void update() {
        UniversalSoundContext c = mySoundContext;
        float volume = 0;
        if (!Float.isNaN(c.temperature) && c.temperature >= 12 && !Double.isNaN(c.sunElevation)
                && !c.isPrecipitation()) {
            // Example: 18.5 degrees maps to 0.2 + 0.8 * 6.5 / 13 = 0.6, which gives 0.18 at night
            // and 0.06 in the day. From 25 degrees up the warmth stays at 1.
            float warmth = MathUtils.mapLinear(Math.min(25, c.temperature), 12, 25, 0.2f, 1);
            volume = warmth * (c.sunElevation < 0 ? 0.3f : 0.1f);
        }
        mySound.setPlayRequested(volume > 0);
        // The volume is left untouched when the loop stops.
        if (volume > 0) mySound.setVolume(volume);
    }
}

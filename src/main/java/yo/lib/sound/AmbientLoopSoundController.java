/*
 * Wraps one looping pooled sound registered with the context and re-evaluates it on every onChange
 * of the context: with a known sun elevation the loop plays, louder above -6 degrees, and
 * otherwise it stops. dispose() detaches the listener.
 */
package yo.lib.sound;

import app.audio.PooledSound;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

/**
 * An ambience loop that is louder in the day than at night; it follows the context's readings.
 */
public class AmbientLoopSoundController {
    private UniversalSoundContext mySoundContext;
    private final PooledSound mySound;

    private final Listener<Event> onContextChange = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            update();
        }
    };

    public AmbientLoopSoundController(UniversalSoundContext context, String path) {
        mySoundContext = context;
        mySound = new PooledSound(context.session, path);
        mySound.loop = -1;
        context.add(mySound);
        context.onChange.add(onContextChange);
    }

    private void update() {
        double elevation = mySoundContext.sunElevation;
        // A NaN elevation means there is no sun position yet, so the loop is not requested.
        boolean known = !Double.isNaN(elevation);
        mySound.setPlayRequested(known);
        // Example: an elevation of 2 gives 0.15, and an elevation of -10 gives 0.05.
        if (known) mySound.setVolume(elevation > -6 ? 0.15f : 0.05f);
    }

    public void dispose() {
        mySoundContext.onChange.remove(onContextChange);
        mySoundContext = null;
    }
}

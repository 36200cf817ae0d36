/*
 * Drives the wind loop, and lazily a leaves loop, from a DynamicWindModel. Every onChange of the
 * model and every update() compute one volume from the current speed and apply it to both sounds.
 * Both sounds are registered with the shared context, which enables and releases them.
 */
package yo.lib.sound;

import app.audio.PooledSound;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * The sound of the wind, a loop whose volume follows the fluctuating wind speed, from silence at
 * 3 m/s to full at 15 m/s; with leavesSupport, rustling leaves too.
 */
public class WindSoundController {
    public boolean leavesSupport = true;

    private final UniversalSoundContext mySoundContext;
    private DynamicWindModel myWindModel;
    private final PooledSound myWindSound;
    private PooledSound myLeavesSound;

    private final Listener<Event> onWindChange = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            applyVolume();
        }
    };

    public WindSoundController(UniversalSoundContext context, DynamicWindModel windModel) {
        mySoundContext = context;
        myWindModel = windModel;
        myWindSound = new PooledSound(context.session, "yolib/wind_loop_1.ogg");
        myWindSound.loop = -1;
        context.add(myWindSound);
        windModel.onChange.add(onWindChange);
    }

    public void update() {
        // The leaves loop is created once, on the first update() with leavesSupport set; clearing
        // the flag later only mutes it.
        if (leavesSupport && myLeavesSound == null) {
            myLeavesSound = new PooledSound(mySoundContext.session, "yolib/leaves_loop_1.ogg");
            myLeavesSound.loop = -1;
            mySoundContext.add(myLeavesSound);
        }
        applyVolume();
    }

    private void applyVolume() {
        float speed = Math.abs(myWindModel.getSpeed());
        // Worked example: speed 9 maps to 0.05 + (6/12) * 0.55 = 0.325; speeds over 15 clamp to
        // 0.6, and 3 or less give 0.
        float volume = speed <= 3 ? 0 : MathUtils.mapLinear(Math.min(15, speed), 3, 15, 0.05f, 0.6f);
        apply(myWindSound, volume);
        if (myLeavesSound != null) {
            // Leaves play at half the wind volume and are silent while the context reports snow.
            apply(myLeavesSound, leavesSupport && !mySoundContext.isSnow ? volume * 0.5f : 0);
        }
    }

    private static void apply(PooledSound sound, float volume) {
        // At volume 0 only the play request is dropped; the last volume stays set.
        sound.setPlayRequested(volume > 0);
        if (volume > 0) sound.setVolume(volume);
    }

    public void dispose() {
        myWindModel.onChange.remove(onWindChange);
        myWindModel = null;
    }
}

/*
 * Adds nothing to AmbientLoopSoundController but the station loop file, passed to it with the
 * shared context.
 */
package yo.lib.sound.station;

import yo.lib.sound.AmbientLoopSoundController;
import yo.lib.sound.UniversalSoundContext;

/**
 * The hum of a railway station.
 */
public class StationAmbientSoundController extends AmbientLoopSoundController {
    public StationAmbientSoundController(UniversalSoundContext context) {
        super(context, "yolib/station_ambient_loop_1.ogg");
    }
}

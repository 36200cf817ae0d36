/*
 * Adds nothing to AmbientLoopSoundController but the town loop file, passed to it with the shared
 * context.
 */
package yo.lib.sound.town;

import yo.lib.sound.AmbientLoopSoundController;
import yo.lib.sound.UniversalSoundContext;

/**
 * The murmur of the town.
 */
public class TownAmbientSoundController extends AmbientLoopSoundController {
    public TownAmbientSoundController(UniversalSoundContext context) {
        super(context, "yolib/town_ambient_loop_1.ogg");
    }
}

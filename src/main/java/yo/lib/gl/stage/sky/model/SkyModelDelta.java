/*
 * A plain data object that sky parts read in doSkyChange. HorizonCloudsBox, for example, relays
 * out on all, size or mist, or on stage changes passed in through stageDelta.
 */
package yo.lib.gl.stage.sky.model;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Flags for the parts of a SkyModel changed since its last onChange. stageDelta is the stage model
 * change that reached the sky, if any.
 */
public class SkyModelDelta {
    public boolean all = false;
    public boolean size = false;
    public boolean mist = false;
    public boolean location = false;
    public YoStageModelDelta stageDelta;

    @Override
    public String toString() {
        return "all=" + all + "\nsize=" + size + "\nmist=" + mist + "\nlocation=" + location + "\nstageDelta=" + stageDelta;
    }
}

/*
 * Plain data object; it sets no flags itself. A listener reads the flags to decide how much to
 * redo. PrecipiBox, for example, relays out on all or weather and only relights on light.
 */
package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * Flags for the parts of a YoStageModel changed since its last onChange. `all` means everything;
 * momentModelDelta is the moment model change that led to this one, if any.
 */
public class YoStageModelDelta {
    public boolean all = false;
    public boolean light = false;
    public boolean air = false;
    public boolean weather = false;
    public boolean day = false;
    public boolean animatePhotoLandscapes = false;
    public MomentModelDelta momentModelDelta;
    /**
     * The model that sent this delta.
     */
    public YoStageModel model;

    @Override
    public String toString() {
        return "all=" + all + "\nlight=" + light + "\nair=" + air + "\nweather=" + weather + "\nday=" + day
            + "\nanimatePhotoLandscapes=" + animatePhotoLandscapes + "\nmomentModelDelta=" + momentModelDelta;
    }
}

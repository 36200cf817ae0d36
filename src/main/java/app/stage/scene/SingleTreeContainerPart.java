/*
 * Tints a single tree sprite for the current light and ground cover. The part's dob is colored at
 * distance 500 with the ground type from GroundCoverHelper, on attach and on full or light
 * changes. The play, detach, dispose and start hooks do nothing beyond calling empty helpers.
 */
package app.stage.scene;

import app.render.TextureSprite;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class SingleTreeContainerPart extends LandscapePart {

    public SingleTreeContainerPart(String single_tree_mc) {
        super(single_tree_mc);
    }

    private void update() {
        updateLight();
    }


    private void updateLight() {
        String groundType = GroundCoverHelper.getGroundType(stageModel);
        // dob has to be a TextureSprite here, or the cast throws ClassCastException.
        TextureSprite container = ((TextureSprite) dob);
        setDistanceColorTransform(container, 500, groundType);
    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doPlay(boolean isPlay) {
        // Both helpers are empty, so a play change has no visible effect.
        clearEffects();
        resetEffects();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta deltas) {
        if (deltas.all) {
            update();
        } else if (deltas.light) {
            updateLight();
        }
    }

    private void resetEffects() {

    }

    private void clearEffects() {

    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected void doDispose() {
    }

    @Override
    protected void doStart () {
    }
}

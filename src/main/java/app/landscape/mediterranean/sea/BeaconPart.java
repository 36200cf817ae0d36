/*
 * Adds a rotating beacon light next to the beacon clip whenever the stage is dark for humans, and
 * removes it when it gets light. The light is built as a sibling of the part's dob and advances
 * with every ticker tick. It is repositioned whenever parallax moves the beacon, and it is tinted
 * along with the beacon body when the stage's light changes.
 */
package app.landscape.mediterranean.sea;

import app.core.DebugLog;
import app.render.TextureSprite;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class BeaconPart extends LandscapePart {
    private BeaconLight beaconLight;
    /**
     * Advances the beacon light by the ticker time on each tick; while no light exists the tick
     * does nothing.
     */
    private Listener<Event> tickListener = new Listener<Event>() {
        public void onEvent(Event e) {
            if (stageModel == null) DebugLog.logSevere("stageModel is null");
            long time = stageModel.ticker.time;

            if (beaconLight != null) beaconLight.tick(time);
        }
    };
    /**
     * NaN means no angle was set, so each new light gets a random start angle.
     */
    private float angle = Float.NaN;

    public BeaconPart() {
        super("beacon_mc");

    }

    private void updatePosition() {
        DisplayObject dob = beaconLight;
        if (dob == null) return;

        float vectorScale = this.getVectorScale();
        // Keeps the light 3 and 5 vector units right of and below the beacon clip, scaled by the
        // vector scale.
        dob.setX(this.dob.getX() + 3 * vectorScale);
        dob.setY(this.dob.getY() + 5 * vectorScale);
    }

    private void refreshBeacon () {
        boolean dark = stageModel.light.isDarkForHuman();

        // Returns when the light's presence already matches the darkness: a light while dark, or
        // no light while light.
        if ((beaconLight != null) == dark) return;

        // It is light and a beacon still exists, so it is disposed and forgotten.
        if (!dark) {
            beaconLight.dispose();
            beaconLight = null;
            return;
        }

        beaconLight = createBeaconLight();
        updatePosition();
    }

    private void update() {
        refreshBeacon();
        updateLight();
    }

    private void updateLight () {
        // The body is tinted for the distance at steepXPositions[2], while the light uses the
        // "light" transform at steepXPositions[0].
        setDistanceColorTransform(this.getContentContainer().getChildByName("body_mc"), SeaLandscapePart.steepXPositions[2]);

        if (beaconLight == null) return;

        float [] ctv = beaconLight.ctv;

        stageModel.findColorTransform(ctv, SeaLandscapePart.steepXPositions[0], "light");

        // Tells the light its color values were rewritten in place so it can apply them.
        beaconLight.ctvUpdated();
    }

    protected void doAttach() {
        // Builds or drops the light for the current darkness before ticks start arriving.
        update();

        stageModel.ticker.onTick.add(tickListener);
    }

    protected void doDetach() {
        // Unregisters from ticks first, so no tick reaches a light that is being disposed.
        stageModel.ticker.onTick.remove(tickListener);

        if (beaconLight != null) {
            beaconLight.dispose();
            beaconLight = null;
        }

    }

    @Override
    protected void doReflectParallax() {
        super.doReflectParallax();
        // Parallax has just moved this.dob, so the light is moved to follow it.
        updatePosition();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Only full and light changes matter, because darkness and tint both come from the light
        // model.
        if (delta.all) update();
        else if (delta.light) update();
    }


    private BeaconLight createBeaconLight() {
        // The light goes into the beacon's parent so it draws beside the clip, not inside it.
        DisplayObjectContainer parent = dob.parent;
        TextureSprite lightDob = (TextureSprite)buildDobForKey("BeaconLight_Lamp");
        TextureSprite rayDob = (TextureSprite)buildDobForKey("BeaconLight_Ray");
        rayDob.setFiltering(1);
        BeaconLight beaconLight = new BeaconLight(lightDob, rayDob);
        parent.addChild(beaconLight);
        beaconLight.setVectorScale(this.getVectorScale());
        // Ray length 450 is in vector units and is scaled like the rest of the landscape.
        beaconLight.setRayLength(450 * this.getVectorScale());
        float angle = this.angle;
        // The random angle is used only for this light and is not stored, so a light recreated the
        // next night gets a new one.
        if (Float.isNaN(angle)) angle = (float)(Math.random() * 360);
        beaconLight.setAngle(angle);
        beaconLight.setScaleX(0.4f);
        beaconLight.setScaleY(0.4f);
        return beaconLight;
    }

    /**
     * The value is read only when a light is created, so it does not turn a light that already
     * exists.
     */
    public void setAngle (float angle) {
        this.angle = angle;
    }

    public void setPlay(boolean play) {

    }

}

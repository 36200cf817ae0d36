package app.landscape.mediterranean.sea;

import app.core.FlingPhysics;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.display.DisplayObject;

public class VesselSprite extends Actor {
    private float speed = 1;

    public VesselSprite(DisplayObject dob) {
        super(dob);
        name = "boat";
    }

    public void setSpeed(float speed) {
        if (this.speed == speed) return;
        this.speed = speed;
        updateFlip();
    }

    private void updateFlip () {
        // Horizontal velocity is 20 times the speed. A negative speed flips the sprite on X.
        vx = speed * 20;
        setFlipX(vx < 0);
    }

    private float identityScale = 1;

    /**
     * The scale the vessel has at the depth where its projector's scale is 1.
     */
    public void setScale(float value) {
        identityScale = value;
        reflectZ();
    }

    /**
     * Sizes the vessel for its depth, the farther the smaller, and orders it by depth.
     */
    public void reflectZ() {
        FlingPhysics projector = getProjector();
        float s = identityScale * (projector == null ? 1 : Math.abs(projector.scalePosition(1, getWorldZ())));
        content.setScaleX(isFlipX() ? -s : s);
        content.setScaleY(s);
        pseudoZ = getWorldZ();
    }

    public void setVelocityX(float value) {
        vx = value;
        setFlipX(vx < 0);
    }
}

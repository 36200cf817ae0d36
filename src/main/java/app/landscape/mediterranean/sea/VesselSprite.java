package app.landscape.mediterranean.sea;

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
}

/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: an armature is a named display container with an
 * animation clock; no skeletal deformation is done.
 */
package dragonBones;

import dragonBones.animation.Animation;
import rs.lib.mp.display.DisplayObjectContainer;

public class Armature {
    public String name;
    private final DisplayObjectContainer display;
    private final Animation animation = new Animation();

    public Armature(String name, DisplayObjectContainer display) {
        this.name = name;
        this.display = display;
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void advanceTime(float passedTime) {
        animation.advanceTime(passedTime);
    }

    public void dispose() {
        animation.stop();
        display.dispose();
    }
}

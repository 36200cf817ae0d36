/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: an armature is a named display container with an
 * animation clock; its bones are the children of its display. No skeletal deformation is done.
 */
package dragonBones;

import java.util.ArrayList;

import dragonBones.animation.Animation;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class Armature {
    public String name;
    private final DisplayObjectContainer display;
    private final Animation animation = new Animation();
    private final ArrayList<Bone> bones = new ArrayList<>();

    public Armature(String name, DisplayObjectContainer display) {
        this(name, display, null);
    }

    public Armature(String name, DisplayObjectContainer display, SpriteTree spriteTree) {
        this.name = name;
        this.display = display;
        for (DisplayObject child : display.getChildren()) {
            if (child.name != null) bones.add(new Bone(child, spriteTree));
        }
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    public ArrayList<Bone> getBones() {
        return bones;
    }

    /**
     * The bone of that name, or null.
     */
    public Bone findBone(String boneName) {
        for (Bone bone : bones) {
            if (boneName.equals(bone.name)) return bone;
        }
        return null;
    }

    public void advanceTime(float passedTime) {
        animation.advanceTime(passedTime);
        for (Bone bone : bones) bone.applyOrigin();
    }

    public void dispose() {
        animation.stop();
        display.dispose();
    }
}

/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: a bone is a named display container of an armature. Its
 * optional parts (clothes, hats) are built on demand from the bone's node of the sprite tree;
 * origin is the bone's rest transform, applied to its display when the armature advances.
 */
package dragonBones;

import dragonBones.objects.DBTransform;
import rs.lib.gl.atlas.fb.FbDob;
import rs.lib.gl.atlas.fb.FbDobWrapper;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class Bone {
    public final String name;
    public final DBTransform origin = new DBTransform();
    private final DisplayObject display;
    private final SpriteTree spriteTree;

    public Bone(DisplayObject display, SpriteTree spriteTree) {
        this.name = display.name;
        this.display = display;
        this.spriteTree = spriteTree;
        origin.x = display.getX();
        origin.y = display.getY();
        origin.scaleX = display.getScaleX();
        origin.scaleY = display.getScaleY();
        origin.rotation = display.getRotation();
    }

    public DisplayObject getDisplay() {
        return display;
    }

    public boolean getVisible() {
        return display.isVisible();
    }

    public boolean isVisible() {
        return display.isVisible();
    }

    public void setVisible(boolean value) {
        display.setVisible(value);
    }

    /**
     * The node of the sprite tree for the named part of this bone, or null.
     */
    public FbDob getFbChildByName(String childName) {
        if (!(display.data instanceof FbDobWrapper)) return null;
        return ((FbDobWrapper) display.data).getChild(childName);
    }

    /**
     * Builds the named part of the bone, with all its children, into the bone's display.
     */
    public DisplayObject addDob(String childName) {
        return addDob(null, childName);
    }

    /**
     * Builds the named part, with all its children, into the container (a part added with
     * addShallowDob), or into the bone's display when it is null.
     */
    public DisplayObject addDob(DisplayObjectContainer container, String childName) {
        DisplayObjectContainer parent = container != null ? container : (DisplayObjectContainer) display;
        if (!(parent.data instanceof FbDobWrapper)) return null;
        return spriteTree.attachChildForKey(parent, childName);
    }

    /**
     * Adds the named part without its children, to be filled with addDob(container, name).
     */
    public DisplayObject addShallowDob(String childName) {
        DisplayObjectContainer parent = (DisplayObjectContainer) display;
        if (!(parent.data instanceof FbDobWrapper)) return null;
        return spriteTree.addChildForKey(parent, childName);
    }

    public DisplayObject addWithLight(String childName, int color) {
        return addWithLight(null, childName, color);
    }

    /**
     * Builds the named part and tints it with the colour, under the creature's light.
     */
    public DisplayObject addWithLight(DisplayObjectContainer container, String childName, int color) {
        DisplayObject dob = addDob(container, childName);
        if (dob != null) dob.setColorLight(color);
        return dob;
    }

    public DisplayObject addWithColor(String childName, int color) {
        return addWithColor(null, childName, color);
    }

    public DisplayObject addWithColor(DisplayObjectContainer container, String childName, int color) {
        return addWithLight(container, childName, color);
    }

    void applyOrigin() {
        display.setX(origin.x);
        display.setY(origin.y);
        display.setScaleX(origin.scaleX);
        display.setScaleY(origin.scaleY);
        display.setRotation(origin.rotation);
    }
}

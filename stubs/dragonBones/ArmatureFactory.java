/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: builds an armature whose display is the sprite tree's
 * symbol of the armature's name.
 */
package dragonBones;

import dragonBones.objects.DragonBonesData;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class ArmatureFactory {
    public SpriteTree spriteTree;
    public String skeletonName;
    public boolean lazyDisplayObjects = false;
    private DragonBonesData skeletonData;

    public void setSkeletonData(DragonBonesData data) {
        skeletonData = data;
    }

    public DragonBonesData getSkeletonData() {
        return skeletonData;
    }

    public Armature buildArmature(String name) {
        DisplayObjectContainer display = new DisplayObjectContainer();
        display.name = name;
        DisplayObject symbol = spriteTree.buildDobForKey(name);
        if (symbol != null) display.addChild(symbol);
        return new Armature(name, display);
    }

    public void dispose(boolean disposeData) {
        if (disposeData && skeletonData != null) skeletonData.dispose();
        skeletonData = null;
        spriteTree = null;
    }
}

/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: builds an armature whose display is the sprite tree's
 * symbol "skeleton.armature" (or else the symbol of the armature's name), its children being the
 * bones. With lazyDisplayObjects the bones are built empty, and their parts are added on demand.
 */
package dragonBones;

import dragonBones.objects.DragonBonesData;
import rs.lib.gl.atlas.fb.FbDob;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class ArmatureFactory {
    public SpriteTree spriteTree;
    public String skeletonName;
    public boolean lazyDisplayObjects = false;
    /**
     * Whether the armature keeps the pivots of its parts as drawn.
     */
    public boolean includePivot = false;
    private DragonBonesData skeletonData;

    public void setSkeletonData(DragonBonesData data) {
        skeletonData = data;
    }

    public DragonBonesData getSkeletonData() {
        return skeletonData;
    }

    public Armature buildArmature(String name) {
        String key = skeletonName + "." + name;
        FbDob node = spriteTree.findNode(key);
        if (node == null) {
            key = name;
            node = spriteTree.findNode(key);
        }
        DisplayObjectContainer display;
        if (node == null) {
            display = new DisplayObjectContainer();
        } else if (lazyDisplayObjects) {
            display = (DisplayObjectContainer) spriteTree.createTaggedDisplayObject(key);
            int n = node.childCount();
            for (int i = 0; i < n; i++) {
                spriteTree.addChildForKey(display, node.child(i).name());
            }
        } else {
            DisplayObject symbol = spriteTree.buildDobForKey(key);
            display = symbol instanceof DisplayObjectContainer ? (DisplayObjectContainer) symbol : new DisplayObjectContainer();
            if (!(symbol instanceof DisplayObjectContainer) && symbol != null) display.addChild(symbol);
        }
        display.name = name;
        return new Armature(name, display, spriteTree);
    }

    public void dispose(boolean disposeData) {
        if (disposeData && skeletonData != null) skeletonData.dispose();
        skeletonData = null;
        spriteTree = null;
    }
}

/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: the skeleton's name and its armature names.
 */
package dragonBones.objects;

import java.util.ArrayList;
import java.util.List;

public class DragonBonesData {
    public String name;
    public float scale = 1;
    public final List<String> armatureNames = new ArrayList<>();

    public void dispose() {
        armatureNames.clear();
    }
}

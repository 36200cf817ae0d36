/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: reads the skeleton name and armature names.
 */
package dragonBones.objects.fb;

import dragonBones.objects.DragonBonesData;

public class DragonBonesDataParser {
    private static final DragonBonesDataParser instance = new DragonBonesDataParser();

    public static DragonBonesDataParser geti() {
        return instance;
    }

    public DragonBonesData parseSkeletonData(FbArmature fb) {
        DragonBonesData data = new DragonBonesData();
        data.name = fb.name();
        for (int i = 0; i < fb.armaturesLength(); i++) {
            data.armatureNames.add(fb.armatures(i));
        }
        return data;
    }
}

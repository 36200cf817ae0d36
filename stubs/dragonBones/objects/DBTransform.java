/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: a bone's position, scale and rotation.
 */
package dragonBones.objects;

public class DBTransform {
    public float x = 0;
    public float y = 0;
    public float scaleX = 1;
    public float scaleY = 1;
    public float rotation = 0;
}

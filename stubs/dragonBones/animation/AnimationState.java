/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: resumes the animation it belongs to.
 */
package dragonBones.animation;

public class AnimationState {
    private final Animation animation;

    AnimationState(Animation animation) {
        this.animation = animation;
    }

    public void play() {
        animation.play();
    }
}

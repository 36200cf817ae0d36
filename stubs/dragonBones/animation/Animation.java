/*
 * Stand-in for the DragonBones runtime (dragonBones.*), which no Maven registry serves.
 * Only the members the project calls: the current animation's name, play state and clock.
 */
package dragonBones.animation;

public class Animation {
    private String current;
    private boolean playing = false;
    private float timeScale = 1;
    private float time = 0;
    private final AnimationState state = new AnimationState(this);

    public void gotoAndPlay(String name) {
        current = name;
        time = 0;
        playing = true;
    }

    /**
     * Shows the named animation (or pose) at its start, not playing.
     */
    public void gotoAndStop(String name) {
        current = name;
        time = 0;
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void play() {
        if (current != null) playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public String getLastAnimationName() {
        return current;
    }

    public AnimationState getState() {
        return state;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    public float getTimeScale() {
        return timeScale;
    }

    /**
     * Seconds played of the current animation.
     */
    public float getTime() {
        return time;
    }

    public void advanceTime(float passedTime) {
        if (playing) time += passedTime * timeScale;
    }
}

/*
 * A sprite that swaps its texture among the given frames by phase index.
 */
package app.core.render;

import app.render.TextureRegion;
import app.render.TextureSprite;

/**
 * The shadow over the moon body: shows one of the moon phase frames, chosen by the phase index,
 * tinted with the dark side colour.
 */
public class MoonShadow extends TextureSprite {
    private final TextureRegion[] myFrames;
    private int myPhaseIndex;

    public MoonShadow(TextureRegion[] frames) {
        // Starts on frame 0, so frames needs at least one entry.
        super(frames[0]);
        myFrames = frames;
        myPhaseIndex = 0;
    }

    public void setPhaseIndex(int index) {
        // An unchanged index skips setTexture; the index must lie within frames.
        if (myPhaseIndex == index) return;
        myPhaseIndex = index;
        setTexture(myFrames[index]);
    }
}

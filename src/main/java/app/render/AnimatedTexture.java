/*
 * Shows one texture at a time from a fixed array of frames, advancing one frame per transform
 * update while playing and wrapping around with a modulo. Jumping to a frame with gotoFrame or
 * setCurrentFrame pauses playback, and stop pauses without changing the frame.
 */
package app.render;

public class AnimatedTexture extends TextureSprite {
    private final TextureRegion[] textures;
    private int frameIndex;
    private final int frameStep;
    private final boolean looping;
    private boolean playing;

    public AnimatedTexture(TextureRegion[] textures) {
        // The first frame is shown at once, so the array must hold at least one texture.
        super(textures[0]);
        this.myUpdateIsEnable = true;
        this.textures = textures;
        this.frameIndex = 0;
        this.frameStep = 1;
        this.looping = true;
        this.playing = true;
    }

    public void gotoFrame(int index) {
        this.playing = false;
        this.frameIndex = index;
        TextureRegion[] textureRegions = this.textures;
        // The stored index stays raw and only the lookup wraps it. For example, index 7 with 5
        // frames shows frame 2. The index must be non-negative, since Java's % keeps the sign.
        this.setTexture(textureRegions[index % textureRegions.length]);
    }

    public int getFrameCount() {
        TextureRegion[] textureRegions = this.textures;
        return textureRegions == null ? 0 : textureRegions.length;
    }

    public TextureRegion[] getTextures() {
        return this.textures;
    }

    @Override
    protected void doUpdateTransform() {
        if (!this.playing)
            return;
        // frameIndex keeps counting upward; only the texture lookup below wraps it into range.
        this.frameIndex += this.frameStep;
        if (!this.looping && this.frameIndex >= this.textures.length) {
            if (this.frameIndex > this.textures.length - 1) {
                this.gotoFrame(this.textures.length - 1);
            }
            return;
        }
        this.setTexture(this.textures[this.frameIndex % this.textures.length]);
    }

    public void stop() {
        this.playing = false;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getCurrentFrame() {
        return getFrameIndex();
    }

    public void setCurrentFrame(int index) {
        gotoFrame(index);
    }
}

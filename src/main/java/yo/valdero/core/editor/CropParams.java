/*
 * Holds the crop preview size and the two frame depths exactly as passed; nothing is checked, and
 * the Vector2 is kept by reference, so changes the caller makes to it show through getSize.
 */
package yo.valdero.core.editor;

import app.render.Vector2;

/**
 * Size of the crop preview and the depth of the frame around it: frameSize on the left, top and
 * right, cornerSize at the bottom.
 */
public class CropParams {
    private final Vector2 size;
    private final int frameSize;
    private final int cornerSize;

    public CropParams(Vector2 size, int frameSize, int cornerSize) {
        this.size = size;
        this.frameSize = frameSize;
        this.cornerSize = cornerSize;
    }

    public Vector2 getSize() {
        return size;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getCornerSize() {
        return cornerSize;
    }
}

/*
 * Holds the mast's clip, which is fixed at construction, and sway values that start at zero and
 * are public so the animating code can change them.
 */
package app.landscape.mediterranean.sea;

import rs.lib.mp.display.DisplayObject;

/**
 * A mast swaying in the wind: its clip, the phase (angle) and pace of the sway, its amplitude in
 * degrees and the y it sways around.
 */
public class MastSprite {
    public final DisplayObject sprite;
    public float angle = 0;
    public float speed = 0;
    public float amplitude = 0;
    public float baseY = 0;

    public MastSprite(DisplayObject sprite) {
        this.sprite = sprite;
    }
}

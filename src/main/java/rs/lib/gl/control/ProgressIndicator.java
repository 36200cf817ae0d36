/*
 * Draws a horizontal progress bar as two solid sprites: a track covering the whole control, and a
 * fill inset from the track whose width follows a 0–100 percentage. The progress and inset setters
 * store the new value and call invalidate, and doLayout rebuilds both sprites' geometry from size,
 * inset and progress. Color and alpha setters write straight to the sprites and skip unchanged
 * values.
 */
package rs.lib.gl.control;

import app.core.DebugLog;
import app.render.BitmapSprite;

public class ProgressIndicator extends UiControl {
    private float progress;
    private float inset;
    private BitmapSprite track;
    private BitmapSprite fill;

    public ProgressIndicator() {
        this.progress = 0.0F;
        this.inset = 2.0F;
        this.track = new BitmapSprite();
        this.track.setColor(16777215);
        this.track.setSize(4.0F, 4.0F);
        this.addChild(this.track);
        this.fill = new BitmapSprite();
        this.fill.setColor(3796484);
        this.fill.setSize(4.0F, 4.0F);
        this.addChild(this.fill);
        this.setSize(200.0F, 4.0F);
    }

    public void setTrackColor(int color) {
        if (this.track.getColor() == color) {
            return;
        }
        this.track.setColor(color);
    }

    public void setFillColor(int color) {
        if (this.fill.getColor() == color) {
            return;
        }
        this.fill.setColor(color);
    }

    public void setInset(float inset) {
        if (this.inset == inset) {
            return;
        }
        this.inset = inset;
        this.invalidate();
    }

    /**
     * NaN is logged and ignored, so the previous progress stays. Every other value is clamped to
     * 0..100.
     */
    public void setProgress(float percent) {
        if (Float.isNaN(percent)) {
            DebugLog.logSevere("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
        } else {
            if (percent < 0.0F) {
                percent = 0.0F;
            }

            if (percent > 100.0F) {
                percent = 100.0F;
            }

            this.progress = percent;
            this.invalidate();
        }
    }

    protected void doLayout() {
        // Converts the percentage to a 0..1 fraction of the control's width.
        float value = this.progress / 100.0F;
        this.track.setWidth(this.getWidth());
        this.track.setHeight(this.getHeight());
        this.fill.setX(this.inset);
        this.fill.setY(this.inset);
        // Example: width 200, progress 50, inset 2 gives 200 × 0.5 − 4 = 96. At progress 0 the raw
        // result would be −4, and max keeps it at 0. At 100 the fill is 196 wide and ends 2 short
        // of the right edge.
        this.fill.setWidth(Math.max(0.0F, this.getWidth() * value - this.inset * 2.0F));
        // With the default height 4 and inset 2 this gives a fill height of 0, so the fill only
        // shows on taller bars or with a smaller inset.
        this.fill.setHeight(this.getHeight() - this.inset * 2.0F);
    }

    public void setTrackAlpha(float a) {
        if (this.track.getAlpha() == a) {
            return;
        }
        this.track.setAlpha(a);
    }

    public void setFillAlpha(float a) {
        if (this.fill.getAlpha() == a) {
            return;
        }
        this.fill.setAlpha(a);
    }
}

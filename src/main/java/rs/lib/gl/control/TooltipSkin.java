/*
 * Draws a tooltip's body as a solid background sprite of the layout size, with an arrow texture on
 * the top or bottom edge. Tooltip drives it through setAlign and setPointerX, and each of these
 * reruns layout. Layout does nothing until layoutWidth is known.
 */
package rs.lib.gl.control;

import app.render.BitmapSprite;
import app.render.TextureSprite;
import rs.lib.gl.display.DisplaySprite;

public class TooltipSkin extends DisplaySprite {
    private int align;
    private float pointerX;
    private BitmapSprite background;
    private TextureSprite arrow;

    public TooltipSkin(TextureSprite arrow) {
        this.align = Tooltip.ALIGN_TOP;
        this.pointerX = Float.NaN;
        this.background = new BitmapSprite();
        this.addChild(this.background);
        this.arrow = arrow;
        this.addChild(arrow);
    }

    @Override
    protected void layout() {
        if (Float.isNaN(this.layoutWidth)) {
            return;
        }
        this.getStage().getMetrics().getDensity();
        if (this.align == Tooltip.ALIGN_TOP) {
            this.arrow.setScaleY(1.0F);
            // For ALIGN_TOP the arrow sits directly above the box. For ALIGN_BOTTOM it is flipped
            // with scaleY −1 and placed at layoutHeight plus its height, so the mirrored texture
            // covers the band just below the box.
            this.arrow.setY((float)((int)(-this.arrow.getHeight())));
        } else {
            if (this.align != Tooltip.ALIGN_BOTTOM) {
                throw new Error("Unexpected align=" + this.align);
            }

            this.arrow.setScaleY(-1.0F);
            this.arrow.setY((float)((int)(this.layoutHeight + this.arrow.getHeight())));
        }

        float arrowX = this.pointerX;
        if (Float.isNaN(arrowX)) {
            // With no pointer set, the arrow is centered.
            arrowX = this.layoutWidth / 2.0F - this.arrow.getWidth() / 2.0F;
        } else {
            // Clamps the arrow's center between half its width and layoutWidth minus half its
            // width, then converts to its left edge. Example: width 150, arrow 20, pointer 138
            // gives min(138, 140) = 138, then max(138, 10) = 138, and 138 − 10 = 128.
            arrowX = Math.max(Math.min(arrowX, this.layoutWidth - this.arrow.getWidth() / 2.0F), this.arrow.getWidth() / 2.0F) - this.arrow.getWidth() / 2.0F;
        }

        this.arrow.setX((float)((int)arrowX));
        this.background.setSize(this.layoutWidth, this.layoutHeight);
    }

    public TextureSprite getArrow() {
        return this.arrow;
    }

    public void setColor(int color) {
        this.background.setColor(color);
        this.arrow.setColorLight(color);
    }

    public void setPointerX(float x) {
        // Relayouts on every call, even when x has not changed.
        this.pointerX = x;
        this.layout();
    }

    public void setAlign(int value) {
        if (this.align == value) {
            return;
        }
        this.align = value;
        this.layout();
    }
}

/*
 * Rectangle highlight centred on the draw point and sized from the anchor bounds. With
 * infiniteWidth the width becomes Integer.MAX_VALUE, so the rectangle spans horizontally. update,
 * with autoUpdate always true here, reloads the size and rebuilds bounds.
 */
package o.a.a.a.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import o.a.a.a.anchor.Anchor;

public class RectShape implements Shape {
    private boolean autoUpdate = true;
    private Rect bounds;
    private int height = 0;
    private boolean infiniteWidth = false;
    private int width = 0;

    public RectShape(Rect rect, boolean infiniteWidth) {
        this.infiniteWidth = infiniteWidth;
        this.height = rect.height();
        if (infiniteWidth) {
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = rect.width();
        }
        computeBounds();
    }

    /**
     * Integer halving drops odd pixels. Width 101 gives left -50 and right 50, so the bounds are
     * 100 wide.
     */
    private void computeBounds() {
        this.bounds = new Rect(-this.width / 2, -this.height / 2, this.width / 2, this.height / 2);
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {
        // isEmpty is true when width or height is zero, and then nothing is drawn. Padding is
        // added on every side.
        if (!this.bounds.isEmpty()) {
            Rect rect = this.bounds;
            canvas.drawRect(rect.left + x - padding, rect.top + y - padding, rect.right + x + padding, rect.bottom + y + padding, paint);
        }
    }

    @Override
    public void update(Anchor anchor) {
        if (this.autoUpdate) {
            Rect anchorBounds = anchor.getBounds();
            this.height = anchorBounds.height();
            if (this.infiniteWidth) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = anchorBounds.width();
            }
            computeBounds();
        }
    }
}

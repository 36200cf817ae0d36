/*
 * Circle highlight whose radius is half of the larger side of the anchor bounds. autoSize is never
 * cleared in this class, so update always recalculates the radius. Bounds of 120 by 80 give radius
 * 60 and height 120.
 */
package o.a.a.a.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import o.a.a.a.anchor.Anchor;

public class CircleShape implements Shape {
    private boolean autoSize = true;
    private int radius = 200;

    public CircleShape() {
    }

    public CircleShape(int radius) {
        this.radius = radius;
    }

    public CircleShape(Rect rect) {
        this(radiusOf(rect));
    }

    public static int radiusOf(Rect rect) {
        return Math.max(rect.width(), rect.height()) / 2;
    }

    public CircleShape(Anchor anchor) {
        this(anchor.getBounds());
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {
        if (this.radius > 0) {
            canvas.drawCircle(x, y, this.radius + padding, paint);
        }
    }

    @Override
    public int getHeight() {
        return this.radius * 2;
    }

    @Override
    public void update(Anchor anchor) {
        if (this.autoSize) {
            this.radius = radiusOf(anchor.getBounds());
        }
    }
}

/*
 * Highlight shape drawn around a point, resized from an anchor, and reporting its height.
 */
package o.a.a.a.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import o.a.a.a.anchor.Anchor;

public interface Shape {
    void draw(Canvas canvas, Paint paint, int x, int y, int padding);

    int getHeight();

    void update(Anchor anchor);
}

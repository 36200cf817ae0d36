/*
 * Shape that draws nothing, reports zero height and ignores anchor changes.
 */
package o.a.a.a.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import o.a.a.a.anchor.Anchor;

public class EmptyShape implements Shape {
    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {
    }

    @Override
    public void update(Anchor anchor) {
    }
}

/*
 * Remembers the last touch point and whether a finger is down, and draws a cursor there in photo
 * pixels. The ring's radius follows the pen width in photo pixels. The line widths and the cross
 * arm are divided by the photo scale, so they keep about the same size on screen at any zoom.
 */
package yo.valdero.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Shows where the finger paints while it is down: a ring of the pen's width with a cross at its
 * centre, drawn in photo pixels inside the drawing view's photo transform. The cross is turned
 * back by the photo rotation so it stays upright on screen.
 */
public class CursorController {
    private final DrawingView drawingView;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x;
    private float y;
    private float scale = 1;
    private int rotation;
    private boolean visible;

    public CursorController(DrawingView drawingView) {
        this.drawingView = drawingView;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(0x80000000);
    }

    /**
     * @param x Touch point in photo pixels.
     * @param y Touch point in photo pixels.
     */
    public void updatePosition(MotionEvent event, float x, float y) {
        this.x = x;
        this.y = y;
        int action = event.getActionMasked();
        // The cursor shows only while a finger is down or moving. An up or a cancel hides it.
        visible = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
    }

    public void drawCursor(Canvas canvas) {
        if (!visible) return;
        float density = drawingView.getResources().getDisplayMetrics().density;
        // Gives roughly one density-independent pixel on screen, but never less than one photo
        // pixel. For example, density 2 and scale 4 give 0.5, which is raised to 1.
        float line = Math.max(1, density / scale);
        float radius = drawingView.getPenStrokeWidth() / 2;
        // A 6 dp cross arm converted to photo pixels. For example, density 2 and scale 0.5 give 24
        // photo pixels.
        float cross = 6 * density / scale;
        shadowPaint.setStrokeWidth(3 * line);
        ringPaint.setStrokeWidth(line);

        canvas.save();
        // Rotating around the touch point leaves the ring in place and turns only the cross.
        canvas.rotate(-rotation, x, y);
        canvas.drawCircle(x, y, radius, shadowPaint);
        canvas.drawCircle(x, y, radius, ringPaint);
        canvas.drawLine(x - cross, y, x + cross, y, ringPaint);
        canvas.drawLine(x, y - cross, x, y + cross, ringPaint);
        canvas.restore();
    }

    /** The photo's scale on screen, view pixels per photo pixel. */
    public void setScale(float scale) {
        // A zero or negative scale is ignored, so drawCursor never divides by zero.
        if (scale > 0) {
            this.scale = scale;
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void hide() {
        visible = false;
    }

    public void reset() {
        visible = false;
        x = 0;
        y = 0;
    }

    public void release() {
        visible = false;
    }
}

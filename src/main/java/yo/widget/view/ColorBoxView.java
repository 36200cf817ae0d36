/*
 * Custom view that fills its whole area with a color and draws a 1dp border on top. The draw
 * rectangle follows the view's size, and every constructor sets up the same paints.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.util.DensityUtils;

public class ColorBoxView extends View {
    private Paint framePaint;
    private Paint fillPaint;
    private Rect bounds;

    public ColorBoxView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Default look is white fill with a black frame. Bounds start empty, so nothing visible is
     * drawn until onSizeChanged gives a size.
     */
    private void initPaints() {
        Paint framePaint = new Paint();
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.BLACK);
        framePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));
        this.framePaint = framePaint;

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        this.fillPaint = fillPaint;

        this.bounds = new Rect(0, 0, 0, 0);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(bounds, fillPaint);
        canvas.drawRect(bounds, framePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Covers the whole view, for example 0,0 to 48,48 for a 48×48 px view.
        this.bounds = new Rect(0, 0, w, h);
    }

    public void setColor(int color) {
        // Invalidates so the new fill shows at once.
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFrameColor(int color) {
        // No invalidate here, so the frame color shows at the next redraw.
        framePaint.setColor(color);
    }

    public ColorBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ColorBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
}

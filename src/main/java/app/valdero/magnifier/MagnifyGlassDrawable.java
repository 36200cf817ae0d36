/*
 * Draws a circular magnifier. Each draw renders a disc of the source bitmap, rotated and scaled
 * around the touch point, into a reusable square buffer, then copies that buffer into a corner of
 * the target canvas. Callers set the source, touch position, center, rotation, scale and transform
 * before invalidating, and draw reads those fields on every call. After recycle the buffer is gone
 * and draw paints nothing.
 */
package app.valdero.magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import app.core.DisplayInfo;
import app.valdero.utils.AppLog;

/**
 * Лупа - отрисовывает Bitmap.
 */
public class MagnifyGlassDrawable extends Drawable {
    /**
     * The diameter is a fifth of the largest display dimension. The radius uses integer division,
     * so an odd size such as 433 gives 216, not 216.5.
     */
    private final int size = DisplayInfo.getMaxDisplaySize() / 5;
    private final float radius = size / 2;
    private final Paint paint = new Paint();
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint maskPaint;
    private Bitmap buffer;
    private final Canvas bufferCanvas;
    private int offset;
    private boolean alignRight;
    private Bitmap sourceBitmap;
    private float touchX;
    private float touchY;
    private Matrix transform;
    private int rotation;
    private float scale;
    private boolean showCrosshair;
    private float centerX;
    private float centerY;

    public MagnifyGlassDrawable() {
        paint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(1);
        fillPaint.setColor(0xffffffff);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(false);
        strokePaint.setColor(0xff000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        // SRC_IN keeps the source only where the buffer already has pixels, which clips the
        // magnified image to the white disc drawn first.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
    }

    public void recycle() {
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bufferedResult = drawMagnifier(sourceBitmap);
        if (bufferedResult == null) return;
        int y = offset;
        // With alignRight the buffer sits against the right edge. On a 1080-pixel-wide canvas with
        // a 432-pixel buffer and zero offset, x is 648.
        int x = alignRight ? canvas.getWidth() - offset - bufferedResult.getWidth() : offset;
        drawBuffer(canvas, x, y, bufferedResult);
    }

    private void drawBuffer(Canvas canvas, float x, float y, Bitmap result) {
        canvas.save();
        // The caller's transform applies to both the magnifier and the crosshair. The save and
        // restore pair keeps it from affecting later drawing on the same canvas.
        canvas.concat(transform);
        canvas.drawBitmap(result, x, y, null);

        if (showCrosshair) {
            float cx = x + result.getWidth() / 2f;
            float cy = y + result.getHeight() / 2f;
            float l = size / 10f;
            canvas.drawLine(cx, cy - l, cx, cy + l, strokePaint);
            canvas.drawLine(cx - l, cy, cx + l, cy, strokePaint);
        }

        canvas.restore();
    }

    private Bitmap drawMagnifier(Bitmap sourceBitmap) {
        if (buffer == null) {
            return null;
        }
        // Clearing to transparent matters because SRC_IN draws wherever the destination is opaque.
        // Without it, the previous frame's pixels outside the disc would keep receiving image
        // content.
        buffer.eraseColor(0);
        bufferCanvas.drawCircle(radius, radius, radius, fillPaint);
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, radius, radius);
        matrix.postScale(scale, scale, radius, radius);
        // The bitmap is shifted so that source point (dx, dy) lands on the buffer center. With
        // touchX 500, centerX 100 and radius 216, dx is 400 and the bitmap is drawn at x = −184,
        // which puts source column 400 at 216.
        float dx = touchX - centerX;
        float dy = touchY - centerY;
        bufferCanvas.save();
        bufferCanvas.concat(matrix);
        bufferCanvas.drawBitmap(sourceBitmap, -(dx - radius), -(dy - radius), maskPaint);
        bufferCanvas.restore();

        bufferCanvas.drawCircle(radius, radius, radius, strokePaint);
        return buffer;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public void setTouchPosition(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    public void setAlignRight(boolean alignRight) {
        this.alignRight = alignRight;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setStrokeWidth(int strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void setTransform(Matrix transform) {
        this.transform = transform;
    }

    public void setShowCrosshair(boolean show) {
        this.showCrosshair = show;
    }

    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public void setScale(float scale) {
        AppLog.logFormat("MagnifyGlassDrawable", "setScale: scale=%f", scale);
        this.scale = scale;
    }
}

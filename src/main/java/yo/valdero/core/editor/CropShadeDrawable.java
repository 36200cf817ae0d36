/*
 * Draws a crop preview: four solid bands in the preview frame color around an inner area, and
 * inside that area a copy of the source bitmap scaled to fit and pinned to its top-left corner.
 * The constructor builds the scaled copy once with drawMask, then sizes the bands from the bounds
 * it was given with updateRects. draw only paints these cached results. getCropRect and
 * computeCropOffset give callers the inner rectangle and the space left around the scaled image.
 * recycleBitmaps frees both bitmaps, after which the drawable cannot draw.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.render.Vector2;

import rs.lib.util.DisplayUtils;

import yo.app.R;

public class CropShadeDrawable extends Drawable {
    /**
     * Gap in density-independent units; the constructor multiplies it by display density, so at
     * density 2 spacing is about 109.7 pixels.
     */
    private static final float CONTENT_SPACING = 54.85f;
    private final Paint paint;

    private final Rect leftRect;
    private final Rect topRect;
    private final Rect rightRect;
    private final Rect bottomRect;
    private final CropParams photoData;
    private final int orientation;
    private final Bitmap sourceBitmap;
    private final RectF maskBounds;
    private final int frameSize;
    private final int cornerSize;
    private final boolean isLargeScreen;
    private RectF sourceBounds;
    private Matrix matrix;
    private Bitmap maskBitmap;
    private Canvas canvas;
    private float spacing;

    public CropShadeDrawable(Context context, CropParams photoData, int orientation, Bitmap sourceBitmap, Rect bounds) {
        int frameColor = ContextCompat.getColor(context, R.color.crop_preview_frame_color);
        setBounds(bounds);
        isLargeScreen = DisplayUtils.isTablet(context);
        paint = new Paint();
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        this.frameSize = photoData.getFrameSize();
        this.cornerSize = photoData.getCornerSize();

        // These starting shapes are only placeholders: updateRects overwrites every edge of all
        // four rectangles before the constructor returns.
        leftRect = new Rect(0, 0, frameSize, frameSize);
        topRect = new Rect(0, 0, frameSize, frameSize);
        rightRect = new Rect(frameSize, 0, frameSize, frameSize);
        bottomRect = new Rect(frameSize, 0, frameSize, frameSize);
        this.photoData = photoData;
        this.orientation = orientation;
        this.sourceBitmap = sourceBitmap;
        this.sourceBounds = new RectF(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
        this.matrix = new Matrix();
        maskBounds = new RectF();
        spacing = context.getResources().getDisplayMetrics().density * CONTENT_SPACING;
        // setBounds, matrix, sourceBounds and maskBounds must all be set before these two calls,
        // because drawMask maps through the bounds fields and updateRects sizes the bands from
        // getBounds().
        drawMask();
        updateRects();
    }

    /**
     * Lays bands out in the drawable's own coordinates starting at 0, ignoring the bounds' left
     * and top offset, and runs only from the constructor. Left and right bands run the full height
     * at width frameSize; top and bottom fill the gap between them, frameSize and cornerSize tall.
     * With bounds 1000x800, frameSize 20 and cornerSize 60: left 0..20, right 980..1000, top x
     * 20..980 y 0..20, bottom x 20..980 y 740..800.
     */
    private void updateRects() {
        leftRect.left = 0;
        leftRect.top = 0;
        leftRect.right = frameSize;
        leftRect.bottom = getBounds().height();
        topRect.left = frameSize;
        topRect.top = 0;
        topRect.right = getBounds().width() - frameSize;
        topRect.bottom = frameSize;

        rightRect.left = getBounds().width() - frameSize;
        rightRect.top = 0;
        rightRect.bottom = getBounds().height();
        rightRect.right = getBounds().width();

        bottomRect.left = frameSize;
        bottomRect.top = getBounds().height() - cornerSize;
        bottomRect.right = getBounds().width() - frameSize;
        bottomRect.bottom = getBounds().height();

    }

    /**
     * Builds the mask once; later calls return at once while maskBitmap is set. Crop size 1000x800
     * with frameSize 20 and cornerSize 60 gives a 960x720 mask. START scaling keeps the aspect
     * ratio and aligns top-left, so a 1920x1080 source scales by 0.5 to 960x540, leaving 180
     * transparent rows below it.
     */
    private void drawMask() {
        if (maskBitmap != null) return;
        matrix.reset();
        maskBounds.left = 0;
        maskBounds.top = 0;

        Vector2 cropSize = photoData.getSize();
        maskBounds.right = cropSize.x - frameSize * 2;
        maskBounds.bottom = cropSize.y - frameSize - cornerSize;
        maskBitmap = Bitmap.createBitmap((int) maskBounds.width(), (int) maskBounds.height(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(maskBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        matrix.setRectToRect(sourceBounds, maskBounds, Matrix.ScaleToFit.START);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
    }

    /**
     * Inner rectangle in crop coordinates; its size equals the mask bitmap's, which draw places at
     * (frameSize, frameSize).
     */
    public Rect getCropRect() {
        Vector2 size = photoData.getSize();
        return new Rect(frameSize, frameSize, (int) size.x - frameSize, (int) size.y - cornerSize);
    }

    /**
     * On a phone in landscape the vertical offset is the bounds height less both horizontal bands
     * and the spacing, e.g. 800 - 20 - 60 - 109.7 = 610.3. Otherwise it is the mask height left
     * unused under the scaled image, 720 - 540 = 180 in the drawMask example. The horizontal value
     * is the bounds width less the two side bands.
     */
    public Vector2 computeCropOffset() {
        Vector2 result = new Vector2();
        if (!isLargeScreen && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result.y = leftRect.height() - topRect.height() - bottomRect.height() - spacing;
        } else {
            // Copied first because mapRect overwrites its argument; mapping through the matrix
            // from drawMask gives the scaled source size.
            RectF maskedBounds = new RectF(sourceBounds);
            matrix.mapRect(maskedBounds);
            result.y = maskBounds.height() - maskedBounds.height();
        }

        result.x = getBounds().width() - leftRect.width() - rightRect.width();
        return result;
    }


    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(leftRect, paint);
        canvas.drawRect(topRect, paint);
        canvas.drawRect(rightRect, paint);
        canvas.drawRect(bottomRect, paint);

        // Offset by frameSize on both axes so the mask sits just inside the left and top bands.
        canvas.drawBitmap(maskBitmap, (float) frameSize, (float) frameSize, null);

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

    /**
     * Also recycles the bitmap passed to the constructor, so callers must not use it afterward;
     * detaching the canvas drops its reference to the mask.
     */
    public void recycleBitmaps() {
        if (sourceBitmap != null) sourceBitmap.recycle();
        if (maskBitmap != null) maskBitmap.recycle();
        if (canvas != null) canvas.setBitmap(null);
    }

}

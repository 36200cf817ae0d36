/*
 * Composites photos with masks. maskLandscape rotates a source photo into its landscape
 * orientation and erases the masked region. renderPreview scales the result to a given width and
 * lays the preview mask over it as a translucent tint. Both methods swap width and height for 90
 * or 270 degrees, and applyRotation builds the matrix that keeps a rotated bitmap in positive
 * coordinates.
 */
package app.valdero.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.valdero.utils.MatrixUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoData;

public class MaskRenderer {

    /**
     * Gives a uniform fit scale. For a 1080×1920 target and a 2160×1440 image, min(1920/1440,
     * 1080/2160) is 0.5, so the whole image fits.
     */
    public static float computeScale(float W, float H, float w, float h) {
        return Math.min(H / h, W / w);
    }

    /**
     * Применяем маску к картинке.
     */
    public static Bitmap maskLandscape(LandscapeInfo landscapeInfo, Bitmap sourceBitmap, Bitmap maskBitmap) {
        int rotation = landscapeInfo.getManifest().getDefaultView().getRotation();

        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        // Rotation 90 gives 1 and 270 gives 3, both odd, so the output is transposed; 0 and 180
        // keep the source dimensions.
        if ((rotation / 90) % 2 != 0) {
            int tmp = w;
            w = h;
            h = tmp;
        }

        // create result bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        resultBitmap.eraseColor(0x00000000);
        Canvas c = new Canvas(resultBitmap);

        // draw source
        Matrix sm = new Matrix(); // source matrix
        applyRotation(sm, rotation, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        c.concat(sm);
        c.drawBitmap(sourceBitmap, 0, 0, null);

        // draw mask
        if (maskBitmap == null) return resultBitmap;

        Paint p = new Paint();
        // DST_OUT clears already drawn pixels in proportion to the mask's alpha, so opaque mask
        // areas become transparent holes.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix mm = new Matrix(); // mask matrix
        // The canvas still carries the source rotation, so the mask turns the same way. This scale
        // only matches its size: a 1000-pixel mask over a 4000-pixel source gets 4.0.
        if (maskBitmap.getWidth() != sourceBitmap.getWidth()) {
            float scale = ((float) sourceBitmap.getWidth()) / maskBitmap.getWidth();
            mm.setScale(scale, scale);
        }
        c.drawBitmap(maskBitmap, mm, p);

        return resultBitmap;
    }

    /**
     * Итоговую маску в ориентации как фоновое изображение.
     */
    public static Bitmap renderPreview(PhotoData photoData, int width) {
        // compute draw rect
        int w = photoData.resultBitmap.getWidth();
        int h = photoData.resultBitmap.getHeight();
        if ((photoData.landscapeInfo.getManifest().getDefaultView().getRotation() / 90) % 2 != 0) {
            int t = w;
            w = h;
            h = t;
        }
        float lw = width;
        // The output keeps the aspect ratio. A 4000×3000 result at 90 degrees becomes 3000×4000,
        // and with width 600 the scale is 0.2, giving a 600×800 preview.
        float scale = lw / w;
        float lh = h * scale;

        Rect rect = new Rect(0, 0, (int) lw, (int) lh);

        // compute transform
        Matrix matrix = new Matrix();
        Bitmap b = photoData.resultBitmap;
        MatrixUtils.fitCenteredMatrix(b.getWidth(), b.getHeight(), rect, matrix, photoData.landscapeInfo.getManifest().getDefaultView().getRotation());

        // create transformed result photo
        Bitmap result = Bitmap.createBitmap((int) lw, (int) lh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.setMatrix(matrix);
        b = photoData.resultBitmap;
        c.drawBitmap(b, 0, 0, null);

        // create colorized mask bitmap
        Bitmap masked = Bitmap.createBitmap((int) lw, (int) lh, Bitmap.Config.ARGB_8888);
        Canvas mc = new Canvas(masked);
        mc.setMatrix(matrix);
        Matrix pmatrix = new Matrix();
        b = photoData.resultBitmap;
        // Scaling the preview mask up to the result bitmap's size lets it share the photo's fit
        // matrix.
        if (b.getWidth() != photoData.previewBitmap.getWidth()) {
            float ps = ((float) b.getWidth()) / photoData.previewBitmap.getWidth();
            pmatrix.setScale(ps, ps);
        }
        mc.drawBitmap(photoData.previewBitmap, pmatrix, null);

        int color = 0xff84c2ff;
        Paint p = new Paint();
        // SRC_IN as a color filter replaces each pixel's color with the fixed color while keeping
        // its alpha, so the mask shape survives as a flat tint.
        p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        c = new Canvas(masked);
        c.drawBitmap(masked, 0, 0, p);


        // place masked bitmap on top of the result photo
        c = new Canvas(result);
        p = new Paint();
        p.setAlpha(0xb4);
        c.drawBitmap(masked, 0, 0, p);
        masked.recycle();

        return result;
    }

    /**
     * Rotating about the origin moves the image into negative coordinates, and the translation
     * moves it back. At 90 degrees x spans −height to 0, so the image shifts right by height. Any
     * other angle gets the rotation only.
     */
    public static void applyRotation(Matrix matrix, int rotation, float width, float height) {
        matrix.postRotate(rotation);
        if (rotation == 90) {
            matrix.postTranslate(height, 0);
        } else if (rotation == 180) {
            matrix.postTranslate(width, height);
        } else if (rotation == 270) {
            matrix.postTranslate(0, width);
        }
    }

}

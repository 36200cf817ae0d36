/*
 * Geometry helpers for the editor. keepInside grows and shifts a rectangle until it covers a
 * bound, and interpolateRect blends two rectangles. The fit* methods append scale and translation
 * to a Matrix so that an image of the given size fills the destination width. Each method writes
 * into an argument rather than returning a new object.
 */
package app.valdero.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import app.valdero.render.MaskRenderer;

public final class MatrixUtils {
    public static void keepInside(RectF result, RectF keepInside) {
        float aspectRatio = result.width() / result.height();

        // The difference is negative when result is too small, so inset() with it grows result
        // while keeping its aspect ratio; a 100x50 result inside a 200-wide bound gets inset(-50,
        // -25) and becomes 200x100 around the same centre.
        if (result.width() < keepInside.width()) {
            float emptySpaceFillCoefficient = result.width() - keepInside.width();
            result.inset(emptySpaceFillCoefficient / 2, emptySpaceFillCoefficient / 2 / aspectRatio);
        }
        if (result.height() < keepInside.height()) {
            float emptySpaceFillCoefficient = result.height() - keepInside.height();
            result.inset(emptySpaceFillCoefficient * aspectRatio / 2, emptySpaceFillCoefficient / 2);
        }
        // Shifting happens only once result covers the bound in both directions; each edge that
        // would leave a gap is moved flush with the bound's edge.
        if (result.width() >= keepInside.width() && result.height() >= keepInside.height()) {
            if (result.left > keepInside.left) {
                result.offsetTo(keepInside.left, result.top);
            }
            if (result.top > keepInside.top) {
                result.offsetTo(result.left, keepInside.top);
            }
            if (result.right < keepInside.right) {
                result.offset(keepInside.right - result.right, 0);
            }
            if (result.bottom < keepInside.bottom) {
                result.offset(0, keepInside.bottom - result.bottom);
            }
        }
    }

    public static void interpolateRect(RectF target, float progress, RectF from, RectF to) {
        // Progress 0 gives from, 1 gives to and 0.5 the midpoint, so left values 0 and 100 blend
        // to 50; progress outside 0 to 1 extrapolates.
        target.left = from.left * (1 - progress) + to.left * progress;
        target.top = from.top * (1 - progress) + to.top * progress;
        target.right = from.right * (1 - progress) + to.right * progress;
        target.bottom = from.bottom * (1 - progress) + to.bottom * progress;
    }

    public static void fitMatrix(int inputWidth, int inputHeight, Rect dest, Matrix m) {
        // The scale comes from width alone, so the image always spans dest's width, and its height
        // may overflow or fall short.
        float scale = (float) dest.width() / inputWidth;
        float scaleHeight = scale;
        float scaleWidth = scale;

        float canvasOffsetX = dest.left - 0;
        // Bottom-aligns the image: a 1000x500 input in a 500x400 dest scales by 0.5 to 250 high,
        // so it moves down 150 to end on dest's bottom.
        float canvasOffsetY = (dest.top - 0) + (dest.height() - (inputHeight * scaleHeight));

        float transX = canvasOffsetX;
        float transY = canvasOffsetY;

        // The post* calls append after whatever transform m already holds.
        m.postScale(scaleWidth, scaleHeight);
        m.postTranslate(transX, transY);
    }

    public static void fitRotatedMatrix(int inputWidth, int inputHeight, Rect dest, int rotation, Matrix m) {
        // The rotation is applied to m first; for an odd multiple of 90, such as 90 or 270, width
        // and height are swapped so the fit uses the rotated size.
        MaskRenderer.applyRotation(m, rotation, inputWidth, inputHeight);
        int rotateByNumberOf90 = rotation / 90;
        if (rotateByNumberOf90 % 2 != 0) {
            int tmp = inputWidth;
            inputWidth = inputHeight;
            inputHeight = tmp;
        }
        float scale = (float) dest.width() / inputWidth;
        float scaleHeight = scale;
        float scaleWidth = scale;

        float canvasOffsetX = dest.left - 0;
        float canvasOffsetY = (dest.top - 0) + (dest.height() - (inputHeight * scaleHeight));

        float transX = canvasOffsetX;
        float transY = canvasOffsetY;

        m.postScale(scaleWidth, scaleHeight);
        m.postTranslate(transX, transY);
    }

    public static void fitCenteredMatrix(int inputWidth, int inputHeight, Rect dest, Matrix m, int rotation) {
        MaskRenderer.applyRotation(m, rotation, inputWidth, inputHeight);
        int rotateByNumberOf90 = rotation / 90;
        if (rotateByNumberOf90 % 2 != 0) {
            int tmp = inputWidth;
            inputWidth = inputHeight;
            inputHeight = tmp;
        }
        float scale = (float) dest.width() / inputWidth;
        float scaleHeight = scale;
        float scaleWidth = scale;

        float canvasOffsetX = dest.left - 0;
        // Centres vertically: the same 250-high image in a 400-high dest is offset by 200 - 125 =
        // 75; dest.height()/2 is integer division, so odd heights drop half a pixel.
        float canvasOffsetY = (dest.top - 0) + (dest.height() / 2 - (inputHeight * scaleHeight)/2);

        float transX = canvasOffsetX;
        float transY = canvasOffsetY;

        m.postScale(scaleWidth, scaleHeight);
        m.postTranslate(transX, transY);
    }
}

/*
 * Watches the touch stream for a second finger and from then on takes every event until the last
 * finger lifts. Pinch scaling goes through a ScaleGestureDetector, and its factor is clamped
 * against the scale kept here. Panning comes from the movement of the fingers' midpoint. Both are
 * reported as relative matrices to the listeners, and the same Matrix object is rewritten for each
 * report. The scale only makes sense after setMinScale has been called with the fitted scale.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Two-finger pan and pinch zoom of the drawing view. One finger is left to the pens; once a second
 * finger comes down, the whole gesture (until the last finger lifts) is taken here. The scale is
 * kept between the minimum (the photo fitted into the view) and the maximum.
 */
public class GestureController {
    public OnPanListener onPanListener;
    public OnScaleListener onScaleListener;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    /**
     * 0 after reset until setMinScale raises it to the minimum.
     */
    private float scale;
    private float minScale;
    private float maxScale = Float.MAX_VALUE;
    private boolean inGesture;
    private float lastFocusX;
    private float lastFocusY;

    public interface OnPanListener {
        /**
         * @param matrix The translation since the last call, in view pixels.
         */
        void onPan(Matrix matrix);
    }

    public interface OnScaleListener {
        /**
         * @param matrix The scaling since the last call, around the fingers' focus.
         */
        void onScale(Matrix matrix);
    }

    public GestureController(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The proposed scale is clamped, and only the factor that actually applies is
                // passed on. For example, scale 2 with a pinch factor of 1.5 and a maximum of 2.5
                // gives newScale 2.5 and factor 1.25.
                float newScale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                // At either limit the factor is exactly 1, and no scale is reported.
                if (factor != 1f && onScaleListener != null) {
                    matrix.setScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    onScaleListener.onScale(matrix);
                }
                return true;
            }
        });
    }

    /**
     * @return True when the event belongs to a two-finger gesture and was used here.
     */
    public boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Only the second finger starts a gesture. A third finger joining does not reset the
        // focus.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            inGesture = true;
            updateFocus(event);
        }
        if (!inGesture) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // The pan is the move of the fingers' midpoint. For example, a focus moving from (100,
        // 200) to (110, 195) gives a translation of (10, -5).
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            float focusX = lastFocusX;
            float focusY = lastFocusY;
            updateFocus(event);
            if (onPanListener != null && (focusX != lastFocusX || focusY != lastFocusY)) {
                matrix.setTranslate(lastFocusX - focusX, lastFocusY - focusY);
                onPanListener.onPan(matrix);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // After a finger lifts, the focus is recomputed from the fingers still down, so the
            // next move does not jump.
            updateFocus(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The gesture lasts until the last finger lifts. A single finger left over keeps being
            // consumed here but does not pan, because panning needs at least two pointers.
            inGesture = false;
        }
        return true;
    }

    /** Midpoint of the fingers that stay down. */
    private void updateFocus(MotionEvent event) {
        // During ACTION_POINTER_UP the lifting pointer is still in the event, so its index is
        // skipped.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        // With no pointers counted, the previous focus is kept.
        if (count > 0) {
            lastFocusX = sumX / count;
            lastFocusY = sumY / count;
        }
    }

    /**
     * Forgets the zoom: the next setMinScale gives the scale of the newly fitted photo.
     */
    public void reset() {
        scale = 0;
        minScale = 0;
        maxScale = Float.MAX_VALUE;
        inGesture = false;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
        // This also sets the starting scale after reset, which brings it from 0 up to the fitted
        // minimum.
        if (scale < minScale) {
            scale = minScale;
        }
    }

    public void setMaxScale(float maxScale) {
        // The maximum is never allowed below the current minimum.
        this.maxScale = Math.max(maxScale, minScale);
    }

    /** The photo's current scale on screen (view pixels per photo pixel). */
    public float getScale() {
        return scale;
    }
}

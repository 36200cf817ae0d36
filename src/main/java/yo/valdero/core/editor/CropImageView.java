/*
 * Keeps the placement as a scale plus an offset of the rotated photo's top-left corner, in view
 * pixels. layoutPhoto derives both from the saved orientation info, or from a default fit,
 * whenever the view size, the photo or the info changes. Touch and the scale detector then move
 * them, and keepFrameCovered clamps them after every change. onDraw rebuilds its matrix from these
 * values, and the getters convert them back to real-photo pixels. setupFinished stays false until
 * a layout succeeds and blocks drawing and touch until then.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.render.Vector2;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * Lets the user place the landscape photo on the screen: the frame (the view less a margin) stands
 * for the part of the screen above the weather panels, and the photo is panned with one finger and
 * zoomed with two, always covering the frame. The placement is read back the way the landscape
 * view uses it: the pivot is the photo point at the frame's bottom centre and the undisclosed size
 * is the photo area inside the frame, both in pixels of the real photo (the shown bitmap is
 * sampled down by the real sample size) and in the rotated photo's coordinates.
 */
public class CropImageView extends View {
    private static final int SKY_COLOR = 0xFF7FB2E5;
    private static final int SHADE_COLOR = 0x99000000;

    public interface CropEventListener {
        void onCropStart();

        void onCropEnd();
    }

    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix drawMatrix = new Matrix();
    private final RectF frame = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap photo;
    private int rotation;
    private int sampleSize = 1;
    private int orientation;
    private boolean cropEnabled = true;
    private boolean skyBackground;
    private boolean paused;
    private boolean dragging;
    private LandscapeManifest.OrientationInfo orientationInfo;
    private CropEventListener cropEventListener;
    private boolean setupFinished;
    /** Scale and offset of the rotated photo in view pixels. */
    private float scale;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(SHADE_COLOR);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooming out stops at coverScale. The offset is then moved so the photo point
                // under the fingers' focus stays under it.
                float newScale = Math.max(coverScale(), scale * detector.getScaleFactor());
                float factor = newScale / scale;
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * factor;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * factor;
                scale = newScale;
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
    }

    private boolean isRotatedSideways() {
        // The rotation is already normalised to 0 to 359, so 90 and 270 swap width and height.
        return rotation / 90 % 2 != 0;
    }

    private float photoWidth() {
        return isRotatedSideways() ? photo.getHeight() : photo.getWidth();
    }

    private float photoHeight() {
        return isRotatedSideways() ? photo.getWidth() : photo.getHeight();
    }

    /** The smallest scale at which the photo still covers the frame. */
    private float coverScale() {
        // For example, a 1000 by 1600 frame and a 2000 by 1000 photo give max(0.5, 1.6) = 1.6.
        return Math.max(frame.width() / photoWidth(), frame.height() / photoHeight());
    }

    private void updateFrame() {
        // A 16 dp margin on every side of the view.
        float margin = 16 * getResources().getDisplayMetrics().density;
        frame.set(margin, margin, getWidth() - margin, getHeight() - margin);
    }

    /**
     * Places the photo from the orientation info when there is one, else covers the frame with the
     * photo's bottom on the frame's bottom, centred.
     */
    private void layoutPhoto() {
        setupFinished = false;
        if (photo == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateFrame();
        float minScale = coverScale();
        LandscapeManifest.OrientationInfo info = orientationInfo;
        if (info != null && info.getPivot() != null && info.getUndisclosedSize() != null) {
            Vector2 size = info.getUndisclosedSize();
            // The undisclosed size is in real-photo pixels, so multiplying by sampleSize converts
            // it to bitmap scale. For example, a frame 1000 wide, sampleSize 2 and size.x 4000
            // give 0.5. The smaller of the two ratios keeps the whole area visible, but never
            // below the cover scale.
            scale = Math.max(minScale, Math.min(frame.width() * sampleSize / size.x, frame.height() * sampleSize / size.y));
            // The pivot is divided by sampleSize to get bitmap pixels, then scaled and placed at
            // the frame's bottom centre.
            offsetX = frame.centerX() - info.getPivot().getX() / sampleSize * scale;
            offsetY = frame.bottom - info.getPivot().getY() / sampleSize * scale;
        } else {
            scale = minScale;
            offsetX = frame.centerX() - photoWidth() * scale / 2;
            offsetY = frame.bottom - photoHeight() * scale;
        }
        // Clamping is needed because a pivot close to the photo's edge would otherwise leave the
        // frame partly uncovered.
        keepFrameCovered();
        setupFinished = true;
        invalidate();
    }

    private void keepFrameCovered() {
        // For example, with frame.left 16, frame.right 1016 and a scaled width of 1200, offsetX is
        // kept within -184 to 16. Because the scale is never below coverScale, this range is never
        // empty.
        offsetX = Math.min(frame.left, Math.max(frame.right - photoWidth() * scale, offsetX));
        offsetY = Math.min(frame.top, Math.max(frame.bottom - photoHeight() * scale, offsetY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPhoto();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (skyBackground) {
            canvas.drawColor(SKY_COLOR);
        }
        if (photo == null || photo.isRecycled() || !setupFinished) {
            return;
        }
        drawMatrix.reset();
        // Rotating about the origin and then shifting by the rotated bounds puts the rotated photo
        // at (0, 0). This matches photoWidth and photoHeight, so scale and offset mean the same
        // thing here as elsewhere.
        drawMatrix.postRotate(rotation);
        RectF rotated = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        drawMatrix.mapRect(rotated);
        drawMatrix.postTranslate(-rotated.left, -rotated.top);
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(offsetX, offsetY);
        canvas.drawBitmap(photo, drawMatrix, photoPaint);

        // Four rectangles shade everything outside the frame, without overlapping.
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || !setupFinished) {
            return false;
        }
        int action = event.getActionMasked();
        // A down is always taken, even while paused, and it clears the pause.
        if (action == MotionEvent.ACTION_DOWN) {
            paused = false;
            dragging = true;
            lastX = event.getX();
            lastY = event.getY();
            if (cropEventListener != null) {
                cropEventListener.onCropStart();
            }
            return true;
        }
        // After pause, the rest of that gesture is ignored until the next down.
        if (paused) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // One finger pans only while no pinch is in progress, so the two never stack.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            offsetX += event.getX() - lastX;
            offsetY += event.getY() - lastY;
            keepFrameCovered();
            invalidate();
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            // When a finger lifts, tracking switches to pointer 1 if pointer 0 lifted, and to
            // pointer 0 otherwise. This keeps the next one-finger move from jumping.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        } else {
            lastX = event.getX();
            lastY = event.getY();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
        }
        return true;
    }

    private void endDrag() {
        if (dragging) {
            dragging = false;
            if (cropEventListener != null) {
                cropEventListener.onCropEnd();
            }
        }
    }

    /** Ends the drag in progress; the placement stays as it is. */
    public void pause() {
        paused = true;
        endDrag();
    }

    public void setPhoto(Bitmap bitmap, int orientation) {
        this.photo = bitmap;
        this.orientation = orientation;
        layoutPhoto();
    }

    public void setPhotoRotation(int rotation) {
        // Normalised to 0 to 359. For example, -90 becomes 270.
        this.rotation = ((rotation % 360) + 360) % 360;
    }

    /** How many real photo pixels one pixel of the shown bitmap stands for. */
    public void setRealPhotoSampleSize(int sampleSize) {
        // Values below 1 are raised to 1.
        this.sampleSize = Math.max(1, sampleSize);
    }

    public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
        this.orientationInfo = info;
        layoutPhoto();
    }

    public void setCurrentOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
    }

    public void setSkyColorBackground(boolean sky) {
        this.skyBackground = sky;
        invalidate();
    }

    public void setCropEventListener(CropEventListener listener) {
        this.cropEventListener = listener;
    }

    public boolean isSetupFinished() {
        return setupFinished;
    }

    /** The real-photo point shown at the frame's bottom centre. */
    public PointF getPhotoPivot() {
        // The inverse of the mapping layoutPhoto uses: a view point is converted to bitmap pixels
        // and then multiplied by sampleSize.
        return new PointF((frame.centerX() - offsetX) / scale * sampleSize, (frame.bottom - offsetY) / scale * sampleSize);
    }

    /** The real-photo area inside the frame. */
    public Vector2 getUndisclosedSize() {
        // The frame size divided by the scale, multiplied by sampleSize. This is the value
        // layoutPhoto reads back through the orientation info.
        return new Vector2(frame.width() / scale * sampleSize, frame.height() / scale * sampleSize);
    }

    /** View pixels per pixel of the shown bitmap. */
    public float getPhotoScale() {
        return scale;
    }
}

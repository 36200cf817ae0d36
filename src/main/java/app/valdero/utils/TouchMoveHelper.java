/*
 * Turns a one-finger drag into translations of a shared Matrix. Each move's delta is passed to
 * EraserEditor.applyMatrix, and a non-null result is post-concatenated onto targetMatrix before
 * the listener is told. One pointer is tracked by id from ACTION_DOWN, and when it lifts, tracking
 * switches to another finger without a jump. pause and resume let another handler take over
 * mid-gesture, and ACTION_UP or ACTION_CANCEL reset all tracking.
 */
package app.valdero.utils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import yo.valdero.core.editor.EraserEditor;

public class TouchMoveHelper {
    private final EraserEditor editor;
    /**
     * Owned by the caller and modified in place.
     */
    private final Matrix targetMatrix;
    private MatrixChangeListener listener;
    private float lastX;
    private float lastY;
    private Matrix transform = new Matrix();
    private float[] matrixValues = new float[9];
    /**
     * Moves are ignored while false; set on down and by resume, cleared by pause and reset.
     */
    private boolean active = false;
    /**
     * -1 means no pointer is tracked.
     */
    private int pointerId = -1;
    private Point lastPoint;

    public TouchMoveHelper(Matrix targetMatrix, EraserEditor editor) {
        this.targetMatrix = targetMatrix;
        this.editor = editor;
    }

    private void handlePointerUp(MotionEvent event) {
        // If the up pointer was the primary one, switch to another pointer as the new primary.
        int index = event.getActionIndex();
        // When the tracked finger lifts, the other of the first two pointers takes over and the
        // last position is re-based to it, so the next move does not jump by the distance between
        // the fingers.
        if (event.getPointerId(index) == pointerId) {
            lastPoint = new Point((int) event.getX(index), (int) event.getY(index));
            int newIndex = index == 0 ? 1 : 0;
            pointerId = event.getPointerId(newIndex);
            newIndex = event.findPointerIndex(pointerId);

            lastX = event.getX(newIndex);
            lastY = event.getY(newIndex);
            AppLog.logError("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", newIndex, lastX, lastY);
        } else {
            // Another finger lifted, and the tracked pointer's index may have shifted, so it is
            // looked up again by id.
            int originalIndex = event.findPointerIndex(pointerId);
            lastX = event.getX(originalIndex);
            lastY = event.getY(originalIndex);
        }
    }

    public boolean handleTouch(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Returning true keeps the rest of the gesture coming to this handler.
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                active = true;

                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger does not change which pointer is tracked.
                break;
            case MotionEvent.ACTION_MOVE:
                if (!active) return false;
                // Find the index of the active pointer and fetch its position
                int pointerIndex = event.findPointerIndex(pointerId);

                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // Calculate the distance moved
                final float dx = event.getX(pointerIndex) - lastX;
                // Delta since the last event: last (100, 200) and now (110, 195) give a
                // translation of (10, -5).
                final float dy = event.getY(pointerIndex) - lastY;

                transform.reset();
                transform.postTranslate(dx, dy);
                // The editor may adjust the translation or return null to refuse it; on refusal
                // the position is still updated, so the refused motion is not added to a later
                // delta.
                Matrix matrix = editor.applyMatrix(transform);
                if (matrix != null) {
                    targetMatrix.postConcat(matrix);
                    transform = matrix;
                } else {
                    lastX = x;
                    lastY = y;
                    return false;
                }
                matrix.getValues(matrixValues);

                // The listener is told only when the pointer actually moved.
                if (lastY != y || lastX != x) {
                    if (listener != null) {
                        listener.onMatrixChanged();
                    }
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                reset();
                return true;
        }
        return false;
    }

    public void resume(MotionEvent event) {
        AppLog.logError("TouchMoveHelper", "resume: event=%s", event);
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_POINTER_UP) {
            handlePointerUp(event);
        } else if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_MOVE) {
            // Re-bases on the tracked pointer's current position, so movement made during the
            // pause is not applied as one jump.
            int index = event.findPointerIndex(pointerId);
            lastX = event.getX(index);
            lastY = event.getY(index);
        }
        active = true;
    }

    public void pause() {
        AppLog.logInfo("TouchMoveHelper", "pause");
        // Keeps the pointer id and last position so resume can continue the same gesture.
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Forgets the pointer and position; runs on ACTION_UP and ACTION_CANCEL.
     */
    public void reset() {
        active = false;
        lastX = 0;
        lastY = 0;
        pointerId = -1;
        lastPoint = null;
    }

    public void setListener(MatrixChangeListener listener) {
        this.listener = listener;
    }

    public interface MatrixChangeListener {
        void onMatrixChanged();
    }
}

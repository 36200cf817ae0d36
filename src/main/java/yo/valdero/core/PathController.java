/*
 * Records finger strokes over a photo and replays them onto canvases. onTouchEvent grows a live
 * path from touch down to touch up. On up, a stroke whose bounds meet the photo rectangle is
 * stored in records, which works as an undo stack, and the live path is cleared; each record keeps
 * copies of its path and of the pen paint. setPenType switches the shared pen paint between red
 * (type 1) and transparent (type 2), and later strokes inherit that setting. The draw methods read
 * the live path, the records or both, and drawResult merges every record into a mask cropped to
 * the photo.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.valdero.utils.AppLog;

public class PathController {
    private final DrawingView drawingView;
    private final Path path;
    private final Paint strokePaint;
    /**
     * Shared paint for the live stroke. Its width is set on each touch down and its color and mode
     * by setPenType, which is why records keep their own copies.
     */
    private final Paint penPaint;
    private final Paint eraserPaint;
    private final Paint maskPaint;
    private final PorterDuffXfermode srcXfermode;
    private int penType;
    /**
     * Finished strokes in drawing order; the last element is the newest and is the one undo,
     * popPath, drawLastPath and getLastRecord act on.
     */
    private List<PathRecord> records = new ArrayList<PathRecord>();

    public static class PathRecord {
        Path path;
        public Paint paint;
        public int type;
    }
    private boolean touching;
    private PathListener listener;

    public interface PathListener {

        void onPathStart();
        void onPathEnd();
    }

    public PathController(DrawingView drawingView) {
        this.drawingView = drawingView;
        path = new Path();

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        strokePaint.setAntiAlias(false);

        penPaint = new Paint();
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        penPaint.setAntiAlias(false);

        eraserPaint = new Paint();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        maskPaint = new Paint();
        srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        new Canvas();

    }

    /**
     * Both the path and the paint are copied, so the following path.reset() and later width or
     * pen-type changes leave the stored stroke as it was.
     */
    private void pushPath() {
        AppLog.trace("PathController", "onSavePath");
        PathRecord pathRecord = new PathRecord();
        pathRecord.path = new Path(path);
        pathRecord.paint = new Paint(penPaint);
        pathRecord.type = penType;
        records.add(pathRecord);
        path.reset();
    }


    /**
     * Builds the photo rectangle in view coordinates, offset by the padding, and tests it against
     * the path bounds taken from control points. Example: padding (10, 20) and a 100x50 photo give
     * (10, 20, 110, 70), and a stroke lying wholly left of x=10 is rejected.
     */
    private boolean isPathInBounds() {
        RectF pathBounds = new RectF();
        path.computeBounds(pathBounds, false);
        RectF rect = new RectF(drawingView.getPaddingX(), drawingView.getPaddingY(), drawingView.getPaddingX() + drawingView.getPhoto().getWidth(), drawingView.getPaddingY() + drawingView.getPhoto().getHeight());
        return rect.intersect(pathBounds);
    }

    /**
     * Returns true for DOWN, MOVE and UP, and false for any other action value, which leaves the
     * path untouched.
     */
    public boolean onTouchEvent(MotionEvent event, float x, float y) {
        boolean res;
        res = true;
        float w = drawingView.getPenStrokeWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onPathStart();
                }
                path.moveTo(x, y);
                // The tiny relative line makes a tap without movement a non-empty path, so it
                // passes the isEmpty check on UP and draws as a round-capped dot.
                path.rLineTo(0.1F, 0.1F);
                penPaint.setStrokeWidth(w);
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                // Covers an UP that follows cancel, or an UP with no DOWN before it.
                if (path.isEmpty()) {
                    break;
                }
                boolean inBounds = isPathInBounds();
                if (!inBounds) {
                    AppLog.log("PathController", "onTouchEvent: skipping path cause out of rect.");
                    // The rejected stroke was never pushed, so only the live path is dropped and
                    // the history is left as it is.
                    path.reset();
                } else {
                    pushPath();
                    if (listener != null && inBounds) {
                        listener.onPathEnd();
                    }
                    path.reset();
                }
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * Requires at least one record; with an empty history, records.get(-1) throws
     * IndexOutOfBoundsException.
     */
    public void drawLastPath(Canvas canvas) {
        PathRecord pathRecord = records.get(records.size() - 1);
        canvas.drawPath(pathRecord.path, pathRecord.paint);
    }

    public void drawCurrentPath(Canvas canvas) {
        canvas.drawPath(path, penPaint);
    }

    /**
     * Sums each type-1 record's stroke width plus its measured length and ignores type 2. Each +=
     * on the int truncates: width 12.5 and length 100.7 give (int)12.5 = 12, then (int)(12 +
     * 100.7) = 112. A tap dot adds its width plus about 0.14.
     */
    public int getRedPathLength() {
        int res = 0;
        AppLog.trace("PathController", "getRedPathLength: stack size=%d", records.size());
        if (records.isEmpty()) {
            return res;
        }

        for (int i = 0; i < records.size(); i++) {
            PathRecord pathRecord = records.get(i);
            if (pathRecord.type == 1) {
                Path pathHistory = pathRecord.path;
                Paint pathPaint = pathRecord.paint;
                PathMeasure pathMeasure = new PathMeasure(pathHistory, false);
                float length = pathMeasure.getLength();
                res += pathPaint.getStrokeWidth();
                if (length > 0) {
                    res += length;
                }
            }
        }

        AppLog.trace("PathController", "getRedPathLength: result=%d", res);
        return res;
    }

    public boolean isTouching() {
        return touching;
    }

    public boolean hasCurrentPath() {
        return !path.isEmpty();
    }

    public void popPath() {
        AppLog.log("PathController", "popPathRecord");
        if (records.isEmpty()) {
            return;
        }
        records.remove(records.size() - 1);
    }

    public void reset() {
        AppLog.log("PathController", "reset");
        records.clear();
        path.reset();
    }

    public void clearHistory() {
        records.clear();
    }

    public void undo() {
        AppLog.log("PathController", "undo: stack size %d", records.size());
        if (records.isEmpty()) {
            AppLog.log("PathController", "undo: nothing to do");
            return;
        }
        records.remove(records.size() - 1);
    }

    public int getPenType() {
        return penType;
    }

    public PathRecord getLastRecord() {
        return records.get(records.size() - 1);
    }

    public void drawAll(Canvas canvas) {
        canvas.drawPath(path, penPaint);
        for (PathRecord pathRecord: records) {
            canvas.drawPath(pathRecord.path, pathRecord.paint);
        }
    }

    /**
     * The live stroke keeps the pen's width and color but is forced to SRC, so it replaces canvas
     * pixels instead of blending. For the red pen, the photo is then drawn through DST_IN, which
     * keeps only the stroke pixels where the photo has alpha.
     */
    public void drawEraser(Canvas canvas, Bitmap photo) {
        maskPaint.set(penPaint);
        maskPaint.setXfermode(srcXfermode);
        canvas.drawPath(path, maskPaint);
        if (penType == 1) {
            canvas.drawBitmap(photo, 0, 0, eraserPaint);
        }
    }

    /**
     * Drops the live stroke without recording it or calling onPathEnd, and leaves the history as
     * it is.
     */
    public void cancel() {
        AppLog.log("PathController", "cancel");
        path.reset();
        touching = false;
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    /**
     * Each call allocates a new xfermode. Type 1 is opaque red with SRC_ATOP, which paints only
     * where the destination already has alpha. Type 2 is transparent with SRC, which writes clear
     * pixels along the stroke. Any other value changes only penType.
     */
    public void setPenType(int type) {
        AppLog.log("PathController", "setPenType: type=%d", type);
        penType = type;
        switch (type) {
            case 1:
                penPaint.setColor(0xFFDC0000);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                break;
            case 2:
                penPaint.setColor(Color.TRANSPARENT);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                break;
        }
    }

    /**
     * Clears tmp, then replays every record into it with SRC, so a later stroke overwrites earlier
     * ones and a type-2 stroke clears red beneath it. Type-2 records are also drawn straight onto
     * canvas with their own paint. tmp is then cropped to the photo's alpha and drawn over canvas
     * at the origin.
     */
    public void drawResult(Canvas canvas, Bitmap tmp, Bitmap photo) {
        AppLog.log("PathController", "drawResult");
        tmp.eraseColor(Color.TRANSPARENT);
        Canvas tmpCanvas = new Canvas(tmp);
        Paint paint = new Paint();
        PorterDuffXfermode srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        for (PathRecord pathRecord: records) {
            paint.set(pathRecord.paint);
            paint.setXfermode(srcXfermode);
            tmpCanvas.drawPath(pathRecord.path, paint);
            if (pathRecord.type == 2) {
                canvas.drawPath(pathRecord.path, pathRecord.paint);
            }
        }
        // crop photo
        tmpCanvas.drawBitmap(photo, 0, 0, eraserPaint);
        canvas.drawBitmap(tmp, 0, 0, null);
    }
}

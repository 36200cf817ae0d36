/*
 * Shows a photo mapped into the view and lets the user drag a horizon line over it. photoMatrix
 * maps bitmap pixels to view pixels and inversePhotoMatrix maps them back. Both are rebuilt
 * whenever the photo or the view size changes. The horizon is stored as a bitmap row, so it stays
 * on the same part of the photo after a resize. It is converted to view Y for drawing and from
 * view Y on touch. A level of -1 means no horizon, which turns off both the overlay and touch
 * handling.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.valdero.utils.AppLog;
import app.valdero.utils.MatrixUtils;

import yo.app.R;

public class PreviewPhotoView extends View {

    /**
     * Scratch point reused for matrix mapping, so drawing and touch handling allocate nothing.
     */
    private float[] myThumbPoint = new float[2];

    private Bitmap photo;
    private Matrix photoMatrix;
    private RectF photoRect;
    /**
     * Bitmap row of the horizon, or -1 when none is set.
     */
    private float horizonLevel = -1;
    private Paint horizonFillPaint;
    private Paint photoPaint;
    private Drawable horizonBubble;
    private Matrix inversePhotoMatrix;
    private Insets insets;
    /**
     * Smallest view Y the line may reach. It includes half the bubble height, so the bubble stays
     * fully visible.
     */
    private int myMaxHorizonThreshold;
    /**
     * Sticky flag, set on the first touch that moves the horizon and cleared only through
     * setHorizonLevelChanged.
     */
    private boolean myHorizonLevelChanged;
    private HorizonLevelListener myHorizonLevelListener;
    private ResizeListener myResizeListener;

    public PreviewPhotoView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        horizonFillPaint = new Paint();
        horizonFillPaint.setStyle(Paint.Style.FILL);
        horizonFillPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));
        horizonFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        photoPaint = new Paint();
        photoPaint.setAntiAlias(true);
        horizonBubble = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());

        // Example: a 40 px threshold dimension and a 30 px tall bubble give 40 + 30/2 = 55 px.
        myMaxHorizonThreshold = getContext().getResources().getDimensionPixelSize(R.dimen.preview_horizon_level_threshold) + horizonBubble.getIntrinsicHeight()/2;
    }

    private void updatePhotoMatrix() {
        AppLog.debug("PreviewPhotoView", "reconfigure");
        if (photo == null)
        {
            AppLog.debug("PreviewPhotoView", "reconfigure: photo NOT set yet");
            return;
        }
        photoMatrix = new Matrix();
        // Afterwards photoRect is the bitmap bounds mapped through photoMatrix, which is where the
        // photo appears in the view.
        MatrixUtils.fitMatrix(photo.getWidth(), photo.getHeight(), new Rect(0, 0, this.getWidth(), this.getHeight()), photoMatrix);
        photoRect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        photoMatrix.mapRect(photoRect);
        inversePhotoMatrix = new Matrix();
        // Used by onTouchEvent to turn a touched view Y back into a bitmap row.
        photoMatrix.invert(inversePhotoMatrix);
    }

    private float getMaxHorizonPosition() {
        float topPadding = myMaxHorizonThreshold;
        // Takes whichever limit is lower on screen. For example, a threshold of 55 and a photo top
        // of 80 give 80.
        topPadding = photoRect.top > topPadding ? photoRect.top : topPadding;
        return topPadding;
    }

    public float getViewYForLevel(float level) {
        // Returns 0 when there is no photo. Otherwise it relies on photoMatrix, which setPhoto
        // builds.
        if(photo == null) return 0;

        // Maps the point at the bitmap's horizontal centre on the given row; only the resulting Y
        // is used.
        myThumbPoint[0] = photo.getWidth() / 2;
        myThumbPoint[1] = level;
        photoMatrix.mapPoints(myThumbPoint);
        return myThumbPoint[1];
    }

    public void clearPhoto(){
        // Only drops the bitmap reference. The matrices and horizon level keep their old values,
        // and no redraw is requested here.
        photo = null;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    public RectF getPhotoRect() {
        return photoRect;
    }

    public float getThumbVerticalPosition() {return getViewYForLevel(horizonLevel); }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if(photo == null) return;

        canvas.save();
        canvas.concat(photoMatrix);
        canvas.drawBitmap(photo, 0, 0, photoPaint);
        canvas.restore();

        // The fill from the line to the bottom uses MULTIPLY blending, so it tints the photo below
        // the horizon.
        if(horizonLevel != -1f) {
            int thumbY = (int) getThumbVerticalPosition();
            canvas.drawRect(0, thumbY, getWidth(), getHeight(), horizonFillPaint);

            int intrinsicHeight = horizonBubble.getIntrinsicHeight();
            int intrinsicWidth = horizonBubble.getIntrinsicWidth();

            // Centres the bubble drawable both horizontally and vertically on the line.
            horizonBubble.setBounds((getWidth() - intrinsicWidth)/2, thumbY - intrinsicHeight/2, (getWidth() + intrinsicWidth)/2, thumbY + intrinsicHeight/2);
            horizonBubble.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.debug("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", w, h);
        updatePhotoMatrix();
        // Listeners hear the unchanged level again after a resize, because its position on screen
        // may have moved.
        if(myHorizonLevelListener != null) myHorizonLevelListener.onHorizonLevelChanged(horizonLevel);
        if(myResizeListener != null) myResizeListener.onResized();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no horizon set, touches are not consumed and go on to other views.
        if(horizonLevel == -1f) return false;

        // Touches in the left or right inset strips are not handled by this view.
        if(isInInsetArea(event))
        {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            // limit touch vertical to max horizon
            float touchY = event.getY();

            float topPadding = getMaxHorizonPosition();
            // floor level to max
            if (topPadding != -1f && event.getY() <= topPadding) {
                touchY = topPadding;
            }
            // limit touch to view height
            else if (event.getY() < 0) {
                touchY = 0;
            } else if (event.getY() >= getHeight()) {
                touchY = getHeight();
            }

            // Also keeps the line from rising above the photo's top edge.
            if(touchY < photoRect.top) touchY = photoRect.top; // make sure we never get above the photo

            myThumbPoint[0] = getWidth() / 2f;
            myThumbPoint[1] = touchY;
            // Converts the clamped view Y into a bitmap row, which becomes the new level.
            inversePhotoMatrix.mapPoints(myThumbPoint);
            boolean horizonChanged = myThumbPoint[1] != horizonLevel;
            if(horizonChanged && !myHorizonLevelChanged) myHorizonLevelChanged = true;
            setHorizonLevel(myThumbPoint[1]);
            invalidate();
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            AppLog.debug("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", horizonLevel);
            return true;
        } else {
            // Other actions, such as cancel, are reported as unhandled.
            return false;
        }
        return true;
    }

    // set color filter for photo
    public void setColorFilter(LightingColorFilter colorFilter) {
        photoPaint.setColorFilter(colorFilter);
        invalidate();
    }

    // set horizon y pos
    public void setHorizonLevel(float level) {
        // Listeners are called only when the value differs, but the view is redrawn either way.
        boolean horizonChanged = level != horizonLevel;
        horizonLevel = level;
        if(horizonChanged && myHorizonLevelListener != null) {
            myHorizonLevelListener.onHorizonLevelChanged(level);
        }
        invalidate();
    }

    public boolean isHorizonLevelChanged() {
        return myHorizonLevelChanged;
    }

    public void setHorizonLevelChanged(boolean horizonChanged) {
        myHorizonLevelChanged = horizonChanged;
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        myHorizonLevelListener = listener;
    }

    public void setInsets(Insets insets)
    {
        this.insets = insets;
    }

    public void setMaxHorizonThreshold(int maxHorizonThreshold) {
        // Half the bubble height is added, as in initPaints, so this setter takes the same kind of
        // value as the dimension resource.
        myMaxHorizonThreshold = maxHorizonThreshold + horizonBubble.getIntrinsicHeight()/2;
        invalidate();
    }

    public void setPhoto(Bitmap photo) {
        AppLog.debug("PreviewPhotoView", "setPhoto: w=%d, h=%d", photo.getWidth(), photo.getHeight());
        this.photo = photo;
        updatePhotoMatrix();
        invalidate();
    }

    public void setResizeListener(ResizeListener resizeListener) {
        myResizeListener = resizeListener;
    }

    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float level);
    }

    public interface ResizeListener {
        void onResized();
    }

    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private boolean isInInsetArea(MotionEvent event) {
        if(insets == null) return false;

        // Applies only on Android 10 and later. Raw screen X is compared with the view width, so
        // the strips line up with the screen edges when the view starts at screen x 0.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && ((Math.round(event.getRawX()) <= insets.left) || Math.round(event.getRawX()) >=  (getWidth() - insets.right)) ;
    }

    public PreviewPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }
}

/*
 * Draws a full-screen dimming mask with a clear circle over the target, and swallows every touch
 * while shown. The Builder sets fields on one instance; show adds it over the activity's window
 * and tells the listener, and dismiss removes it and tells the listener. The target's position is
 * worked out afresh from screen locations on every draw and touch.
 */
package lib.ui.showcase.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Covers the screen with a mask that leaves a round hole over the target view, to point the user
 * at it. A touch dismisses it as the builder says.
 */
public final class ShowcaseView extends FrameLayout {
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private View target;
    private int maskColor;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private ShowcaseListener listener;

    private ShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw unless told that it draws something, so the mask would not
        // appear.
        setWillNotDraw(false);
        // A software layer gives the view its own buffer, so CLEAR erases only the mask painted in
        // it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void show(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShowcaseDisplayed(this);
        }
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        // No parent means the view was already dismissed or never shown, so the listener is told
        // at most once per show.
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColor);
        if (target != null) {
            canvas.drawCircle(getTargetX(), getTargetY(), getTargetRadius(), clearPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so that nothing below gets touches; only the release decides on
        // dismissal.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float dx = target == null ? 0f : event.getX() - getTargetX();
        float dy = target == null ? 0f : event.getY() - getTargetY();
        // Squared distances avoid a square root: a touch 60 px from the centre is on a target of
        // radius 75.
        boolean onTarget = target != null && dx * dx + dy * dy <= getTargetRadius() * getTargetRadius();
        if (onTarget ? dismissOnTargetTouch : dismissOnTouch) {
            dismiss();
        }
        return true;
    }

    private float getTargetX() {
        return getTargetOffset()[0] + target.getWidth() / 2f;
    }

    private float getTargetY() {
        return getTargetOffset()[1] + target.getHeight() / 2f;
    }

    private float getTargetRadius() {
        // The hole is three quarters of the target's larger side: a 100 x 60 target gets radius
        // 75, wider than the target itself.
        return Math.max(target.getWidth(), target.getHeight()) * 0.75f;
    }

    private int[] getTargetOffset() {
        int[] own = new int[2];
        getLocationOnScreen(own);
        target.getLocationOnScreen(location);
        // Drawing and touch coordinates are local to this view, so the target's screen position is
        // taken relative to this view's own.
        return new int[]{location[0] - own[0], location[1] - own[1]};
    }

    public static final class Builder {
        private final ShowcaseView view;

        public Builder(Activity activity) {
            view = new ShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setMaskColor(int color) {
            view.maskColor = color;
            return this;
        }

        public Builder setDismissOnTouch(boolean value) {
            view.dismissOnTouch = value;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean value) {
            view.dismissOnTargetTouch = value;
            return this;
        }

        public Builder setListener(ShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        /**
         * Returns the same instance on every call; settings made after build still change it.
         */
        public ShowcaseView build() {
            return view;
        }
    }
}

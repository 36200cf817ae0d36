/*
 * Toast-like panel that inflates its content layout and uses one of two tinted copies of a single
 * frame drawable as its background, starting with grey. It intercepts every touch, so its children
 * never receive any. Its touch listener does not consume them.
 */
package yo.valdero.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import yo.app.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {

    private Drawable darkBackground;
    private Drawable greyBackground;

    // dark or grey bkg
    public TransientNotification(Context context) {
        super(context);
        initViews();
    }

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TransientNotification(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transient_notification, this, true);

        setOnTouchListener(this);

        Drawable selectedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
        // Each background gets its own copy from the constant state, so tinting one does not
        // affect the other or the shared resource drawable.
        Drawable frame = selectedDrawable.getConstantState().newDrawable();
        greyBackground = DrawableCompat.wrap(frame);
        DrawableCompat.setTint(greyBackground, ContextCompat.getColor(getContext(), R.color.transient_notification_grey_color));

        Drawable darkFrame = selectedDrawable.getConstantState().newDrawable();
        darkBackground = DrawableCompat.wrap(darkFrame);
        // The dark variant uses a fixed ARGB tint instead of a colour resource.
        DrawableCompat.setTint(darkBackground, 0xFF4E0C14);

        ViewCompat.setBackground(this, greyBackground);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // All touches are routed to this layout itself, so the inflated children never receive
        // them.
        return true;
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the default onTouchEvent run next, and for a non-clickable layout
        // that leaves the touch unconsumed.
        return false;
    }

    public void useGreyBackground()
    {
        ViewCompat.setBackground(this, greyBackground);
    }

    public void useDarkBackground()
    {
        ViewCompat.setBackground(this, darkBackground);
    }
}

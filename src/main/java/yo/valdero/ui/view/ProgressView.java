/*
 * Full-area overlay that shows a progress message and an optional Cancel button. It swallows every
 * touch except those over the button, so content underneath cannot be used while it is shown.
 * Pressing Cancel dispatches cancelSignal, and all of that signal's listeners are removed when the
 * view leaves the window.
 */
package yo.valdero.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.events.Signal;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

public class ProgressView extends FrameLayout implements View.OnTouchListener {
    private TextView textView;
    /**
     * Public so owners can subscribe. It is cleared in onDetachedFromWindow, so listeners must
     * subscribe again after the view is reattached.
     */
    public Signal cancelSignal = new Signal();
    private Button cancelButton;
    private Rect touchBounds = new Rect();

    public ProgressView(Context context) {
        super(context);
        initViews();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_progress, this, true);
        setOnTouchListener(this);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.radar_grey_transparent));

        textView = (TextView) findViewById(R.id.progress_text);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setText(LocaleManager.getString("Cancel"));
        cancelButton.setClickable(true);

        cancelButton.setOnClickListener(view -> cancelSignal.dispatchNull());
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelSignal.removeAll();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The global visible rect and the raw event coordinates are both in screen space, so they
        // can be compared directly.
        cancelButton.getGlobalVisibleRect(touchBounds);
        // Intercepts every touch outside the button and routes it to onTouchEvent, which consumes
        // it. Touches on the button reach the button normally.
        return !touchBounds.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    public void setCancelable(boolean isCancelable) {
        cancelButton.setVisibility(isCancelable ? VISIBLE : GONE);
        // Sets the same listener as initViews, so click handling does not change when visibility
        // is toggled.
        cancelButton.setOnClickListener(view -> cancelSignal.dispatchNull());
    }
}

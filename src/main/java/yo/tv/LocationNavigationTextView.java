/*
 * Text label for a location in the navigation list that, through FocusScaleAnimator, scales up by
 * 1.4 and fades in when selected, dropping back to 0.3 alpha otherwise, with scaling anchored at
 * the left edge and vertical center.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationNavigationTextView extends TextView {
    private boolean selected;
    private final FocusScaleAnimator focusAnimator;

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new FocusScaleAnimator(this, 1.4f, 120);
        focusAnimator.fadeEnabled = true;
        focusAnimator.minAlpha = 0.3f;
        focusAnimator.animateTo(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivot keeps the text's left edge fixed while it scales. It is recomputed only when
        // the bounds change, since the height drives it; for example, a 60px tall view pivots at
        // y=30.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean value) {
        // Repeated values return early so the animation is not restarted.
        if (selected == value) return;
        selected = value;
        focusAnimator.animateTo(selected, false);
    }
}

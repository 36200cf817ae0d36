/*
 * Text row for a location search result that, through FocusScaleAnimator, scales up by 1.2 and
 * fades in when selected, dropping to 0.2 alpha otherwise, with scaling anchored at the left edge
 * and vertical center.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationSearchResultTextView extends TextView {
    private boolean selected;
    private final FocusScaleAnimator focusAnimator;

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new FocusScaleAnimator(this, 1.2f, 120);
        focusAnimator.fadeEnabled = true;
        focusAnimator.minAlpha = 0.2f;
        focusAnimator.animateTo(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivot keeps the text's left edge fixed during scaling and follows height changes;
        // for example, a 48px tall row pivots at y=24.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean value) {
        // Repeated values return early so the animation is not restarted.
        if (selected == value) {
            return;
        }
        selected = value;
        focusAnimator.animateTo(selected, false);
    }
}

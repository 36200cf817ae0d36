/*
 * Implements Checkable on a frame layout by keeping a checked flag and repainting the background
 * on each change: a fixed opaque color when checked, transparent otherwise. setChecked and toggle
 * both update the flag before applyBackground, so isChecked matches what is drawn; until the first
 * change the background stays as inflated.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableLayout extends FrameLayout implements Checkable {
    private boolean checked = false;

    public CheckableLayout(Context context) {
        this(context, null, 0);
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyBackground(boolean checked) {
        if (checked) {
            setBackgroundColor(0xffB7D1DB);
        } else {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean set) {
        checked = set;
        applyBackground(set);
    }

    @Override
    public void toggle() {
        checked = !checked;
        applyBackground(checked);
    }
}

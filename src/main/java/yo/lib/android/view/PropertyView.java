/*
 * Builds its two text views in code rather than from a layout, stacking the title over the summary
 * in a vertical LinearLayout. setTitle and setSummary only set text. getSummary exposes the
 * summary view itself, so callers can change more than its text, such as its visibility or style.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title line over a summary line; the whole row takes the click.
 */
public class PropertyView extends LinearLayout {
    private final TextView title;
    private final TextView summary;

    public PropertyView(Context context) {
        this(context, null);
    }

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        title = new TextView(context);
        summary = new TextView(context);
        addView(title);
        addView(summary);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setSummary(CharSequence text) {
        summary.setText(text);
    }

    public TextView getSummary() {
        return summary;
    }
}

/*
 * FrameLayout that only adds a public locationsFragment field, assigned from outside; construction
 * passes context and attributes straight to FrameLayout.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of the locations panel; its children reach the panel's fragment through it.
 */
public class NavigationView extends FrameLayout {
    public LocationsFragment locationsFragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

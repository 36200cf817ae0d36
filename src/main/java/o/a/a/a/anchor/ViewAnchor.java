/*
 * Anchor that follows an Android view, reporting its centre and bounds in window coordinates.
 * center uses the laid-out size while getBounds uses the measured size, so both follow the view's
 * current position. For example, a view at (100, 200) that is 50 by 40 has centre (125, 220).
 */
package o.a.a.a.anchor;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewAnchor implements Anchor {
    private final View view;

    public ViewAnchor(View view) {
        this.view = view;
    }

    @Override
    public Point center() {
        int[] location = new int[2];
        this.view.getLocationInWindow(location);
        return new Point(location[0] + (this.view.getWidth() / 2), location[1] + (this.view.getHeight() / 2));
    }

    @Override
    public Rect getBounds() {
        int[] location = new int[2];
        this.view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + this.view.getMeasuredWidth(), location[1] + this.view.getMeasuredHeight());
    }
}

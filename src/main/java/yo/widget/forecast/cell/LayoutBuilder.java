/*
 * A template for views drawn on the shared widget background. build inflates layoutId, styles the
 * background and only then calls the subclass's fillViews. A subclass therefore fills only its own
 * views, and layoutId must be set before build.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.widget.RemoteViews;

import app.core.SystemContext;

import yo.app.R;
import yo.widget.remote.RemoteViewsHelper;

/**
 * Builds one RemoteViews from a layout and the widget background: the background drawable, tinted
 * with backgroundColor and shown at alpha (0..1), on the view R.id.widget_background.
 */
public abstract class LayoutBuilder {
    protected Context context = SystemContext.getInstance().getContext();
    protected int layoutId;
    /**
     * The drawable resource id set on R.id.widget_background.
     */
    public int background;
    /**
     * Background tint.
     */
    public int textColor;
    /**
     * Background opacity, 0..1.
     */
    public float alpha = 1;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public RemoteViews build() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setImageViewResource(R.id.widget_background, background);
        // Example: an alpha of 0.8 scales to 204.
        RemoteViewsHelper.setViewAlpha(views, R.id.widget_background, (int) (alpha * 255));
        // textColor is the tint, and the OR makes it opaque so that only alpha fades the
        // background.
        RemoteViewsHelper.setViewColorFilter(views, R.id.widget_background, textColor | 0xff000000);
        // The subclass fills in its views after the background, on the same RemoteViews.
        fillViews(views);
        return views;
    }

    protected abstract void fillViews(RemoteViews views);
}

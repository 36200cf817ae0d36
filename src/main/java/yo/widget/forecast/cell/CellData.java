/*
 * Builds one cell's RemoteViews afresh on every call, from layoutId and the public fields. It
 * tints and fades the background first. The time label is always written; the temperature and the
 * icon are shown or hidden depending on whether a value is present.
 */
package yo.widget.forecast.cell;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetUtils;
import yo.widget.remote.RemoteViewsHelper;

/**
 * One time bar cell of the forecast widget as ForecastBuilder fills it: the background image with
 * its tint and alpha, the time label, the temperature and the weather icon. Cells before "now" keep
 * only their background.
 */
public class CellData extends ForecastCell {
    public int rowHeight;
    public int backgroundRes;
    /**
     * Text color of the labels.
     */
    public int highTemp;
    /**
     * Icon set id, see WidgetUtils.applyIconStyle.
     */
    public String description;
    public CharSequence label;
    public String temperature;
    /**
     * Weather icon drawable, 0 when the cell has no icon.
     */
    public int iconRes;
    public PendingIntent clickIntent;

    @Override
    public RemoteViews getRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setImageViewResource(R.id.cell, backgroundRes);
        // alpha runs from 0 to 1 and is scaled to 0..255, so 0.5 gives 127.
        RemoteViewsHelper.setViewAlpha(views, R.id.cell, (int) (alpha * 255));
        // The OR forces the tint opaque, so only the view alpha fades the background.
        RemoteViewsHelper.setViewColorFilter(views, R.id.cell, backgroundColor | 0xff000000);

        int textColor = highTemp | 0xff000000;
        views.setTextViewText(R.id.time, label);
        views.setTextColor(R.id.time, textColor);
        // INVISIBLE rather than GONE keeps the cell's layout the same whether or not it has a
        // temperature.
        views.setViewVisibility(R.id.t, temperature != null ? View.VISIBLE : View.INVISIBLE);
        if (temperature != null) {
            views.setTextViewText(R.id.t, temperature);
            views.setTextColor(R.id.t, textColor);
        }
        // An iconRes of 0 hides the icon but keeps its space.
        views.setViewVisibility(R.id.i, iconRes != 0 ? View.VISIBLE : View.INVISIBLE);
        if (iconRes != 0) {
            WidgetUtils.applyIconStyle(views, R.id.i, description, iconRes);
        }
        // The views are new on each call, so a cell without an intent has no click handler.
        if (clickIntent != null) {
            views.setOnClickPendingIntent(R.id.cell_root, clickIntent);
        }
        return views;
    }
}

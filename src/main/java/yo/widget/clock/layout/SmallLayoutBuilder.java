/*
 * Rebuilds the containers on each fill: the clock container is always emptied and refilled from
 * clockLayout, while the forecast container is replaced only when a forecast layout is given.
 */
package yo.widget.clock.layout;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.cell.LayoutBuilder;

/**
 * The small clock widget: the clock part on top and, when the widget is tall enough, the forecast
 * part below it.
 */
public class SmallLayoutBuilder extends LayoutBuilder {
    public LayoutBuilder clockLayout;
    public RemoteViews forecastLayout;

    @Override
    protected void fillViews(RemoteViews views) {
        views.removeAllViews(R.id.clock_container);
        // ClockWidgetBuilder gives no clock part while the location info is missing.
        if (clockLayout != null) {
            views.addView(R.id.clock_container, clockLayout.build());
        }
        // Without a forecast layout, this builder leaves the forecast container untouched.
        if (forecastLayout != null) {
            views.removeAllViews(R.id.forecast_container);
            views.addView(R.id.forecast_container, forecastLayout);
        }
    }
}

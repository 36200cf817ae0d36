/*
 * ForecastPresenter hands its implementation to the buttons cell as that cell's decorator.
 */
package yo.widget.forecast;

import android.widget.RemoteViews;

/**
 * The widget side of a forecast presenter: it decorates the buttons cell with the widget's own
 * text style and refresh and configuration clicks.
 */
public interface ForecastSettings {
    void applyRemoteViews(RemoteViews views);
}

/*
 * Renders a small inspector cell into RemoteViews from public fields that a caller fills before
 * getRemoteViews runs. The background drawable is tinted with backgroundColor and faded by alpha.
 * The weather icon is shown only when weatherVisible is set, and temperature, wind and feels-like
 * texts share the cell's text color.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetUtils;
import yo.widget.forecast.cell.ForecastCell;
import yo.widget.remote.RemoteViewsHelper;

public class InspectorSmallWidget extends ForecastCell {

    public boolean weatherVisible;
    public String iconName;
    public int iconResId;
    public String temperatureText;
    public String feelsLikeText;
    public String windText;
    public PendingIntent clickIntent;

    public InspectorSmallWidget() {
        setLayoutId(R.layout.small_inspector_layout);
    }

    @Override
    public RemoteViews getRemoteViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

        rv.setImageViewResource(R.id.widget_background, weatherIconRes);
        // alpha is expected in 0..1 and is scaled to a byte; 0.5 gives 127 after truncation.
        int a = (int) (alpha * 255);
        RemoteViewsHelper.setViewAlpha(rv, R.id.widget_background, a);

        // Forces the tint color fully opaque, so the background's transparency comes only from the
        // view alpha set above.
        int bgColor = backgroundColor | 0xff000000;
        RemoteViewsHelper.setViewColorFilter(rv, R.id.widget_background, bgColor);

        // INVISIBLE rather than GONE keeps the icon's space, so the text layout does not shift
        // when weather is missing.
        rv.setViewVisibility(R.id.weather_icon, weatherVisible ? View.VISIBLE : View.INVISIBLE);
        if (weatherVisible){
            WidgetUtils.applyIconStyle(rv, R.id.weather_icon, iconName, iconResId);
        }

        setTextAndColor(rv, R.id.temperature, temperatureText);
        setTextAndColor(rv, R.id.top, windText);
        setTextAndColor(rv, R.id.bottom, feelsLikeText);

        rv.setOnClickPendingIntent(R.id.root, clickIntent);
        return rv;
    }

    /**
     * A null text leaves the layout's existing text in place, but the color is still applied, with
     * the alpha byte forced opaque.
     */
    private void setTextAndColor(RemoteViews rv, int resId, String text) {
        if (text != null){
            rv.setTextViewText(resId, text);
        }
        rv.setTextColor(resId, 0xff000000 | this.textColor);
    }
}

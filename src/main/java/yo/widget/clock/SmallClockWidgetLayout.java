/*
 * Combines a clock part built by ClockWidgetBuilder with an optional forecast part from
 * ForecastPresenter into one RemoteViews. setForecastConfig must run before createRemoteViews,
 * because this class, the clock builder and the forecast presenter all read the config. setSize
 * decides whether the forecast is shown. createRemoteViews then pushes the configured flag, the
 * backgrounds and the tint into both parts before building. Dimming is passed through to both
 * parts, and intents are forwarded to the forecast part.
 */
package yo.widget.clock;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.core.SystemContext;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.clock.layout.SmallLayoutBuilder;
import yo.widget.forecast.InfoPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.cell.ForecastDayData;
import yo.widget.forecast.cell.ForecastPresenter;
import yo.widget.forecast.tint.ColorTint;

public class SmallClockWidgetLayout {

    private final ClockWidgetBuilder clockBuilder;
    private Context context = SystemContext.getInstance().getContext();
    private ForecastPresenter forecastBuilder;
    private ForecastDayData forecastConfig;
    private PendingIntentFactory forecastWidget;
    private InfoPendingIntentFactory forecastSource;
    private int widgetId;
    private boolean extended;
    private boolean configured;

    /**
     * The forecast part shows descriptions but no title or icon.
     */
    public SmallClockWidgetLayout(MomentModel momentModel) {
        this.clockBuilder = new ClockWidgetBuilder(momentModel);

        this.forecastBuilder = new ForecastPresenter(momentModel);
        this.forecastBuilder.showTitle = false;
        this.forecastBuilder.showIcon = false;
        this.forecastBuilder.showDescription = true;
    }

    public RemoteViews createRemoteViews() {
        // Unconfigured widgets get no click intents in either part.
        this.clockBuilder.setEnabled(this.isConfigured());
        this.forecastBuilder.setEnabled(this.isConfigured());
        SmallLayoutBuilder builder = new SmallLayoutBuilder();

        builder.background = this.forecastConfig.hasWind ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        builder.textColor = this.forecastConfig.lowTemp;
        builder.alpha = this.forecastConfig.tempValue;

        // The rounded top background is used only when the widget is extended and hasWind is set.
        // A value of 0 lets the clock fall back to its own background.
        this.clockBuilder.topBackgroundRes = this.forecastConfig.hasWind && this.extended ? R.drawable.small_widget_top_rounded_background : 0;
        boolean hasForecast = this.extended && this.forecastBuilder.hasForecastRoom();

        // Reset on every call, so a tint from an earlier extended build does not persist after the
        // widget shrinks.
        this.clockBuilder.backgroundStyle = null;
        if (hasForecast) {
            ColorTint.CellColors colors = ColorTint.adjust(this.forecastConfig, true);

            this.clockBuilder.backgroundStyle = colors;
        }
        builder.clockLayout = this.clockBuilder.buildWidget();
        // A widget that is not extended uses this layout. An extended widget switches to the full
        // or the small forecast layout, depending on forecast room.
        int forecastLayout = R.layout.clock_small_extended_widget_layout;
        if (this.extended) {
            this.forecastBuilder.setSelectedDay(this.widgetId);
            this.forecastBuilder.setPendingIntentFactory(this.forecastWidget);
            this.forecastBuilder.setInfoPendingIntentFactory(this.forecastSource);

            builder.forecastLayout = this.forecastBuilder.getRemoteViews();
            forecastLayout = hasForecast ? R.layout.clock_small_extended_widget_forecast_layout : R.layout.clock_small_extended_widget_small_forecast_layout;
        }

        builder.setLayoutId(forecastLayout);
        RemoteViews result = builder.build();

        return result;
    }

    public ClockWidgetBuilder getClockBuilder() {
        return this.clockBuilder;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setDimmed(boolean dimmed) {
        this.clockBuilder.setDimmed(dimmed);
        this.forecastBuilder.setDimmed(dimmed);
    }

    public void setForecastConfig(ForecastDayData config) {
        this.forecastConfig = config;
        this.clockBuilder.setConfig(this.forecastConfig);
        this.forecastBuilder.setDayData(this.forecastConfig);
    }

    /**
     * There are three height bands. Below the min big height, the clock gets the full height. With
     * room for the min big height plus the forecast minimum plus a double margin, the clock gets
     * the min big height, the forecast gets the rest, and the layout becomes extended. In between,
     * the clock gets the min big height alone. For example, with a 100 px min big height, an 80 px
     * forecast minimum and a 16 px margin, 150 px gives a clock-only 100, and 200 px gives a clock
     * of 100 plus a forecast of 100.
     */
    public void setSize(int widthPx, int heightPx, boolean dimmed) {
        int minBigHeight = context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);

        // Cleared first, so a widget that shrinks drops its forecast.
        this.extended = false;

        if (heightPx < minBigHeight) {
            this.clockBuilder.setSize(widthPx, heightPx, dimmed);
        } else if (heightPx >= minBigHeight + this.forecastBuilder.getMinHeight() + context.getResources().getDimensionPixelSize(R.dimen.double_content_margin)) {
            this.clockBuilder.setSize(widthPx, minBigHeight, dimmed);
            this.forecastBuilder.setSize(widthPx, heightPx - minBigHeight, dimmed);
            this.extended = true;
        } else {
            this.clockBuilder.setSize(widthPx, minBigHeight, dimmed);
        }
    }

    public void setForecastWidget(PendingIntentFactory forecastWidget) {
        this.forecastWidget = forecastWidget;
    }

    public void setForecastSource(InfoPendingIntentFactory forecastSource) {
        this.forecastSource = forecastSource;
    }

    /**
     * Ignored unless the last setSize made the layout extended, because only then is the forecast
     * part shown.
     */
    public void forwardIntent(Intent intent) {
        if (!this.extended) {
            return;
        }
        this.forecastBuilder.handleIntent(intent);
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }
}

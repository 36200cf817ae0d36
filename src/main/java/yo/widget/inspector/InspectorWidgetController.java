/*
 * Keeps one inspector home-screen widget up to date. Orientation changes, moment-model changes and
 * panel-host change signals all lead to updateViews. onStart renders once and then subscribes the
 * listeners and starts the update-time controller, and releaseSubclassResources removes each of
 * those again. updateContent builds views through createRemoteViews, which picks a layout from the
 * widget height and the bold-font style and fills location, weather and sun-time lines from the
 * moment model. It then wires the click intents and pushes the result through AppWidgetManager.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.core.DebugLog;
import rs.lib.mp.event.Event;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.WidgetMomentChangeEvent;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WeatherUpdateTimeController;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;

public class InspectorWidgetController extends WidgetController {

    /**
     * Registered in the constructor rather than in onStart, so it is active before start and is
     * removed only on release.
     */
    private final YoHost.OrientationListener locationListener = b -> updateViews();

    private rs.lib.mp.event.Listener momentListener = new rs.lib.mp.event.Listener<Event>() {
        public void onEvent(Event e) {
            updateViews();
        }
    };
    private rs.lib.mp.event.Listener locationChangeListener4 = new rs.lib.mp.event.Listener<Event>() {
        public void onEvent(Event e) {
            WidgetMomentChangeEvent event = (WidgetMomentChangeEvent) e;
            // The event's widgetId is compared with both the raw and the resolved location id, so
            // either form matches. On a match, the event's moment is copied into the model, and
            // invalidateAll followed by apply recomputes it before the redraw. The views are
            // redrawn even when the ids do not match.
            if (CoreUtils.areEqual(widgetData.getLocation().getId(), event.widgetId) || CoreUtils.areEqual(widgetData.getLocation().getResolvedId(), event.widgetId)) {
                MomentModel model = widgetData.getMomentModel();
                model.moment.assign(event.moment);
                model.invalidateAll();
                model.apply();
            }
            updateViews();
        }
    };
    private WeatherUpdateTimeController actionHandler = new WeatherUpdateTimeController(this);


    public InspectorWidgetController(Context context, WidgetInfo description) {
        super(context, description, "InspectorWidgetController");
        YoHost.getInstance().addOrientationListener(locationListener);
    }

    @Override
    protected void releaseSubclassResources() {
        actionHandler.stop();
        actionHandler = null;
        widgetData.getMomentModel().onChange.removeListener(momentListener);
        YoHost.getInstance().getPanelHost().changeSignal.removeListener(locationChangeListener4);
        YoHost.getInstance().removeOrientationListener(locationListener);
    }

    @Override
    protected void onStart() {
        updateViews();
        widgetData.getMomentModel().onChange.addListener(momentListener);
        YoHost.getInstance().getPanelHost().changeSignal.addListener(locationChangeListener4);
        actionHandler.start();
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void updateContent() {
        RemoteViews remoteViews = createRemoteViews();
        // A null value means the location info was not found; nothing is pushed, and the widget
        // keeps its previous views.
        if (remoteViews == null) return;

        Intent resultValue;
        PendingIntent pendingIntent;
        int id;
        // The root click opens the location; the views then go to the update-time controller
        // before the configuration and refresh clicks are added.
        remoteViews.setOnClickPendingIntent(R.id.root, createLocationPendingIntent());
        actionHandler.updateViews(remoteViews);

        // A fresh request code for each update keeps this PendingIntent distinct from earlier
        // ones, so FLAG_UPDATE_CURRENT does not merge it with another widget's intent.
        id = ++requestCodeCounter;
        resultValue = createIntent(InspectorWidgetConfigurationActivity.class);
        pendingIntent = PendingIntent.getActivity(this.context, id, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);

        applyRefreshClick(remoteViews);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(getWidgetId(), remoteViews);
    }


    @Override
    public void onOptionsChanged(Bundle extras) {
        super.onOptionsChanged(extras);
        updateViews();
    }


    @Override
    public void onReceiveIntent(Intent intent) {
        super.onReceiveIntent(intent);

        // The call is ignored before widget data exists, while the widget is not visible, or when
        // the intent carries no locationId; otherwise only the location line is refreshed.
        if (widgetData == null) {
            // not yet initialized
            return;
        }

        if (!isVisible()){
            return;
        }

        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) return;
        updateLocationLine();
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews remoteViews;
        int layoutId = R.layout.inspector_widget_layout;

        // Widget size options exist only from API 16; older devices always get the plain layout
        // with no fifth-line handling.
        if(android.os.Build.VERSION.SDK_INT >= 16) {
            Bundle options = getWidgetOptions();
            WidgetOptions opts = new WidgetOptions(options);

            int orientation = context.getResources().getConfiguration().orientation;
            boolean portraitOrientation = orientation == Configuration.ORIENTATION_PORTRAIT;

            // Portrait uses the maximum reported height and landscape the minimum.
            int height = portraitOrientation ? opts.maxHeight : opts.minHeight;
            boolean bold = getStyle().boldFont;
            if (bold) {
                layoutId = R.layout.inspector_widget_layout_bold;
            }

            // For example, height 150 with a bold style selects inspector_widget_layout_145_bold,
            // and height 120 without bold keeps inspector_widget_layout.
            if (height >= 145) {
                layoutId = R.layout.inspector_widget_layout_145;
                if (bold) {
                    layoutId = R.layout.inspector_widget_layout_145_bold;
                }
            }

            remoteViews = new RemoteViews(context.getPackageName(), layoutId);

            // Only a height above 130 shows line4, so 130 hides it; every 145 layout shows it.
            boolean showFifthLine = (height > 130);
            remoteViews.setViewVisibility(R.id.line4, showFifthLine ? View.VISIBLE : View.GONE);

        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
        }

        applyBackground(remoteViews, R.id.widget_background);

        // Location info is looked up by resolved id; if it is missing, the widget logs the problem
        // and returns null, so no update is pushed.
        String locationId = widgetData.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info == null) {
            DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }

        MomentModel model = widgetData.getMomentModel();
        MomentWeather w = model.weather;
        applyText(remoteViews, R.id.location_name, info.formatTitle());
        applyText(remoteViews, R.id.temperature, WeatherUtil.formatTemperature(w, false));

        applyWeatherIcon(remoteViews, R.id.weather_icon);

        applyText(remoteViews, R.id.wind, WeatherUtil.formatWindSpeed(w) + " " + WeatherUtil.formatWindDirection(w));
        applyText(remoteViews, R.id.description, WeatherUtil.formatDescription(w));
        applyPressure(remoteViews, R.id.pressure);
        applyText(remoteViews, R.id.feels_like, WeatherUtil.formatFeelsLike(w));
        applyText(remoteViews, R.id.humidity, WeatherUtil.formatHumidity(w));
        applyText(remoteViews, R.id.update_time, WeatherUtil.formatUpdateTime(w, model.moment.isLive()));
        applyText(remoteViews, R.id.dew_point, WeatherUtil.formatDewPoint(w));
        applyText(remoteViews, R.id.sunrise, MomentModelUtil.formatSunrise(model));
        applyText(remoteViews, R.id.sunset, MomentModelUtil.formatSunset(model));

        WidgetInfo d = getStyle().getWidget(getWidgetId());
        // Visibility of the buttons is set only when this widget's info is found; otherwise the
        // layout's default visibility stays.
        if (d != null) {
            remoteViews.setViewVisibility(R.id.buttons_container, d.isShowControls() ? View.VISIBLE : View.GONE);
        }
        applyTextStyle(remoteViews);
        return remoteViews;
    }
}

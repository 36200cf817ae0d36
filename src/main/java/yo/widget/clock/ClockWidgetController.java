/*
 * Builds the RemoteViews for a home-screen clock widget and pushes them through AppWidgetManager.
 * Widgets with providerId 6 hand all rendering to a SmallClockWidgetLayout, which gets
 * pending-intent factories for its rows. Other providers pick one of four layouts from bigView and
 * boldFont. Their clock, date and alarm values come from ClockLayoutCalculator on API 17+, or from
 * two legacy helpers below 17. onStart registers a moment listener, a panel-host listener, a
 * screen-on receiver and an alarm content observer, and releaseSubclassResources removes them.
 * Size is taken from the widget options by applySizeFromBundle, which runs again on orientation
 * and options changes.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.core.DebugLog;
import app.core.SystemContext;
import app.util.DensityUtils;
import app.util.DeviceUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.activity.MainIntents;
import yo.alarm.lib.provider.AlarmsContract;
import yo.app.R;
import yo.host.WidgetMomentChangeEvent;
import yo.host.YoHost;
import yo.host.sensor.ForecastSelection;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.DateClockWidget;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetSettings;
import yo.widget.clock.layout.ClockLayoutCalculator;
import yo.widget.clock.layout.ClockLayoutResult;
import yo.widget.forecast.InfoPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.cell.ForecastDayData;
import yo.widget.remote.RemoteViewsHelper;

public class ClockWidgetController extends WidgetController {
    /**
     * Receives widget info, moment model, title and size; calculate() returns text sizes,
     * timezone, date format, location placement and alarm data for API 17+ rendering.
     */
    private final ClockLayoutCalculator clockLayoutCalculator;
    /**
     * Created only in onStart below API 17, together with legacyWeatherHelper, so both are null or
     * both are set.
     */
    private DateClockWidget legacyClockHelper;
    private ContentObserver alarmObserver;
    /**
     * Held open after onStart so alarmObserver stays registered on it; stays null if the query
     * returns null.
     */
    private Cursor alarmCursor;
    private yo.widget.ClockWidgetController legacyWeatherHelper;
    /**
     * heightPx, widthPx and bigView are set only for providers other than 6; below API 16 they
     * keep their defaults (0, 0, false).
     */
    private int heightPx;
    /**
     * True when the widget height reaches 145dp; it selects the _145 layouts.
     */
    private boolean bigView;
    private int widthPx;


    public ClockWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ClockWidgetController");
        // provider 6 is the small clock widget
        if (widgetInfo.providerId == 6) {
            // forecastController must exist before applySizeFromBundle runs below, because for
            // provider 6 that method calls setSize on it.
            forecastController = new SmallClockWidgetLayout(widgetData.getMomentModel());
            forecastController.setForecastConfig(ForecastDayData.fromWeather(getStyle(), widgetInfo));
            forecastController.getClockBuilder().setTopExtra(() -> createRefreshPendingIntent());
            forecastController.getClockBuilder().setBottomExtra(() -> buildConfigPendingIntent());
            // Each row gets a fresh request code, so PendingIntents whose intents differ only in
            // extras are kept apart instead of replacing one another under FLAG_UPDATE_CURRENT.
            PendingIntentFactory forecastRowFactory = (itemId, isActivity, info, time) -> {
                Intent i = createOpenIntent(isActivity, itemId);
                putDateExtras(i, time);
                return buildPendingIntent(i, isActivity, nextRequestCode());
            };
            // Info rows ignore itemId and always pass -1; the extras carry the location and time
            // instead.
            InfoPendingIntentFactory infoRowFactory = (itemId, isActivity, info, time) -> {
                Intent i = createOpenIntent(isActivity, -1);
                putLocationExtras(i, info, time);
                return buildPendingIntent(i, isActivity, nextRequestCode());
            };
            forecastController.setForecastWidget(forecastRowFactory);
            forecastController.setForecastSource(infoRowFactory);
        }

        // Created before applySizeFromBundle, which calls setSize on it for every provider except
        // 6.
        clockLayoutCalculator = new ClockLayoutCalculator(this.context);
        // Widget options bundles exist only from API 16; below that the size fields are left at
        // their defaults until an options change arrives.
        if (Build.VERSION.SDK_INT >= 16) {
            applySizeFromBundle(getWidgetOptions());
        }
        YoHost.getInstance().addOrientationListener(settingsChangeListener);
    }

    /**
     * Provider 6 opens the small-widget configuration screen and other providers open the regular
     * one; the request code is bumped on each call.
     */
    private PendingIntent buildConfigPendingIntent() {
        int requestCode = ++requestCodeCounter;
        Class configurationActivityClass = ClockWidgetConfigurationActivity.class;
        if (widgetData.getWidgetInfo().providerId == 6) {
            configurationActivityClass = ClockSmallWidgetConfigurationActivity.class;
        }
        Intent intent = createIntent(configurationActivityClass);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    protected void releaseSubclassResources() {
        context.unregisterReceiver(screenReceiver);
        widgetData.getMomentModel().onChange.removeListener(momentChangeListener);
        YoHost.getInstance().getPanelHost().onWidgetMomentChange.removeListener(locationChangeListener3);
        YoHost.getInstance().removeOrientationListener(settingsChangeListener);
        if (legacyClockHelper != null) {
            legacyClockHelper.stop();
            legacyClockHelper = null;

            // Stopped inside the same null check because onStart always creates both legacy
            // helpers together.
            legacyWeatherHelper.stop();
            legacyWeatherHelper = null;
        }
        if (alarmCursor !=null) {
            // The observer is detached before the cursor is closed.
            alarmCursor.unregisterContentObserver(alarmObserver);
            alarmCursor.close();
            alarmCursor = null;
        }
        alarmObserver = null;
    }

    @Override
    protected void onStart() {
        // Renders once before any listeners are attached, so the widget is filled even if no event
        // arrives.
        updateViews();
        widgetData.getMomentModel().onChange.addListener(momentChangeListener);
        YoHost.getInstance().getPanelHost().onWidgetMomentChange.addListener(locationChangeListener3);
        if (Build.VERSION.SDK_INT < 17) {
            legacyClockHelper = new DateClockWidget(this);
            legacyWeatherHelper = new yo.widget.ClockWidgetController(this);
            legacyClockHelper.start();
            legacyWeatherHelper.start();
            // The helpers receive the bigView and heightPx that the constructor's size pass
            // computed.
            legacyWeatherHelper.setBigView(bigView);
            legacyWeatherHelper.setClockSizeLimit(heightPx);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenReceiver, filter);
        Uri contentUri = AlarmsContract.Alarms.CONTENT_URI;
        // The cursor is only a handle for observing alarm changes; its rows are not read here.
        alarmCursor = context.getContentResolver().query(contentUri, null, null, null, null);
        // Callbacks run on the SystemContext handler and call updateContent directly, so an alarm
        // change rebuilds and pushes the views.
        alarmObserver = new ContentObserver(SystemContext.getInstance().getHandler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                DebugLog.logDebugFormatIfEnabled("ClockWidgetController", "onAlarmsUpdated");
                updateContent();
            }
        };
        if (alarmCursor != null) alarmCursor.registerContentObserver(alarmObserver);
    }

    private Listener<Event> momentChangeListener = (Event e) -> {
        if (DebugLog.SOUND_LOG_ENABLED) {
            DebugLog.logInfo("ClockWidgetController.onMomentModelChange()");
        }
        // Changes are ignored while isRefreshing is set.
        if (isRefreshing) return;
        updateViews();
    };

    @Override
    @SuppressLint( { "NewApi", "InlinedApi" })
    protected void updateContent () {
        if (DebugLog.SOUND_LOG_ENABLED) {
            DebugLog.logInfo("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());
        }
        RemoteViews views = createRemoteViews();
        // A null result means the location could not be found, and nothing is pushed to the
        // widget.
        if (views == null) return;

        WidgetInfo info = getStyle().getWidget(getWidgetId());
        // For provider 6 the click targets were already set by forecastController, so the views
        // are pushed unchanged.
        if (info.providerId == 6) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(getWidgetId(), views);
            return;
        }

        views.setOnClickPendingIntent(R.id.root, createLocationPendingIntent());

        Intent alarmIntent;
        // ACTION_SHOW_ALARMS exists only from KitKat, so older devices open the set-alarm screen
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        }
        else {
            alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
        }
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, alarmIntent, 0));
        Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
        calendarIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
        // The date gets a click only when some activity can handle the calendar intent; otherwise
        // it has none.
        if(DeviceUtils.canHandleIntent(context, calendarIntent)){
            views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, calendarIntent, 0));
        }
        views.setOnClickPendingIntent(R.id.btn_configuration, buildConfigPendingIntent());
        applyRefreshClick(views);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(getWidgetId(), views);
    }

    /**
     * Both branches use FLAG_UPDATE_CURRENT, so an existing PendingIntent with the same request
     * code and intent has its extras replaced.
     */
    private PendingIntent buildPendingIntent(Intent i, boolean isActivity, int requestCode) {
        if (isActivity) {
            return PendingIntent.getActivity(getContext(), requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            return PendingIntent.getBroadcast(getContext(), requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * locationId comes from the widget's own location, not from the info argument; a date of 0
     * leaves the time extra out.
     */
    protected void putLocationExtras(Intent i, LocationInfo info, long date) {
        info.getId();
        i.putExtra("locationId", widgetData.getLocationInfo().getId());
        if (date != 0) i.putExtra("time", DateUtil.formatDateTime(date));
        i.putExtra("appWidgetId", widgetData.getWidgetInfo().widgetId);
    }

    /**
     * Unlike putLocationExtras, the date is always formatted and added, with no zero check.
     */
    private void putDateExtras(Intent i, long date) {
        i.putExtra("appWidgetId", widgetData.getWidgetInfo().widgetId);
        i.putExtra("locationId", widgetData.getLocationInfo().getId());
        i.putExtra("date", DateUtil.formatDate(date));
    }

    @Override
    public RemoteViews createRemoteViews() {
        // The resolved id is looked up in the global collection; a miss returns null, and
        // updateContent then skips the update.
        String locationId = widgetData.getLocationInfo().getResolvedId();
        LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
        if (locationInfo == null) {
            DebugLog.logSevere("WidgetController.createView(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        String title = locationInfo.formatTitle();
        WidgetInfo widgetInfo = widgetData.getWidgetInfo();

        clockLayoutCalculator.setWidgetInfo(widgetInfo);
        clockLayoutCalculator.setMomentModel(getWidgetData().getMomentModel());

        if (widgetInfo.providerId == 6) {
            ForecastSelection panelHost = YoHost.getInstance().getPanelHost();
            // The cached value is keyed by the widget id; 0 is used when there is no panel host.
            // The layout is dimmed while a refresh is running.
            int widgetId = panelHost != null? panelHost.getCachedValue(widgetInfo.widgetId) : 0;
            forecastController.setWidgetId(widgetId);
            forecastController.setForecastConfig(ForecastDayData.fromWeather(getStyle(), widgetParams));
            forecastController.setDimmed(isRefreshing);
            forecastController.setConfigured(isVisible());
            return forecastController.createRemoteViews();
        }

        // Example: bigView true with boldFont gives clock_widget_layout_145_bold, and bigView
        // false without bold keeps clock_widget_layout.
        int layoutId = R.layout.clock_widget_layout; // small view default
        WidgetSettings style = getStyle();
        if (style.boldFont) {
            layoutId = R.layout.clock_widget_layout_bold;
        }
        if (bigView) {
            layoutId = R.layout.clock_widget_layout_145;
            if (style.boldFont) {
                layoutId = R.layout.clock_widget_layout_145_bold;
            }
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        applyBackground(views, R.id.widget_background);
        MomentModel momentModel = getWidgetData().getMomentModel();

        int location_name_id = R.id.location_name;
        // Below API 17 the legacy helpers fill the clock and weather parts; if onStart has not
        // created them yet, those parts are left unset.
        if (Build.VERSION.SDK_INT < 17) {
            if (legacyClockHelper != null) {
                legacyClockHelper.updateViews(views);
                legacyWeatherHelper.updateViews(views);
            }
        }
        else {
            clockLayoutCalculator.setTitle(title);
            ClockLayoutResult r = clockLayoutCalculator.calculate();

            RemoteViewsHelper.setViewVisible(views, R.id.ampm, r.showAmPm);
            // These string setters call the named methods on the layout's views through
            // RemoteViews, so the views must expose setTimeZone and the format setters.
            views.setString(R.id.ampm, "setTimeZone", r.timezone);
            applyTextColor(views, R.id.ampm);
            views.setString(R.id.clock, "setTimeZone", r.timezone);
            applyTextColor(views, R.id.clock);

            // Sizes from the calculator are applied in dip units, so they scale with screen
            // density.
            int s = r.clockTextSize;
            views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, s);
            s =  r.amPmTextSize;
            views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_DIP, s);
            
            DebugLog.logDebugFormatIfEnabled("ClockWidgetController", "createView: bigView=%b, clockTextSize=%d, amPmSize=%d", bigView, r.clockTextSize,
                    r.amPmTextSize);

            // The same format is set for 12- and 24-hour modes, so the date looks the same under
            // either device setting.
            views.setCharSequence(R.id.date,"setFormat24Hour", r.dateFormat);
            views.setCharSequence(R.id.date,"setFormat12Hour", r.dateFormat);
            views.setString(R.id.date, "setTimeZone", r.timezone);
            applyTextColor(views, R.id.date);

            // The location shows either above or below; the unused slot is hidden, and the chosen
            // one is made visible after this branch. Below API 17 the default slot is used.
            location_name_id = r.locationBelow ? R.id.location_name_below : R.id.location_name;
            int hide_id = r.locationBelow ? R.id.location_name : R.id.location_name_below;
            RemoteViewsHelper.setViewVisible(views, hide_id, false);

            RemoteViewsHelper.setViewVisible(views, R.id.alarm_container, r.showAlarm);
            // The two gap views always take the opposite visibility of the alarm row.
            RemoteViewsHelper.setViewVisible(views, R.id.underline_box_top_empty_gap, !r.showAlarm);
            RemoteViewsHelper.setViewVisible(views, R.id.underline_box_bottom_empty_gap, !r.showAlarm);

            if (r.showAlarm) {
                applyText(views, R.id.alarm_time, r.alarmTime);
                RemoteViewsHelper.setViewColorFilter(views, R.id.alarm_icon, getStyle().textColor);
                // Request code 0 is shared with the other fixed activity intents in updateContent.
                views.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(context, 0, DeviceUtils.getAlarmIntent(), 0));
            }
        }
        RemoteViewsHelper.setViewVisible(views, location_name_id, true);
        applyText(views, location_name_id, title);

        MomentWeather weather = momentModel.weather;

        String temperatureTextValue = WeatherUtil.formatTemperature(weather, false);
        // formatTemperature yields "?" when the weather is unknown; that hides the icon and makes
        // the wind text "?" as well.
        boolean isWeatherKnown = !"?".equals(temperatureTextValue);

        applyText(views, R.id.temperature, temperatureTextValue);
        applyWeatherIcon(views, R.id.weather_icon);
        RemoteViewsHelper.setViewVisible(views, R.id.weather_icon, isWeatherKnown);

        String windSpeed = WeatherUtil.formatWindSpeed(weather);
        String windDirection = WeatherUtil.formatShorterWindDirection(weather);
        String windTextValue = windSpeed;
        // Speed "S" with direction "D" gives "S D"; an empty direction leaves the speed alone.
        if (!TextUtils.isEmpty(windDirection)) {
            windTextValue += " " + windDirection;
        }
        applyText(views, R.id.wind, isWeatherKnown ? windTextValue : "?");


        if (widgetInfo != null) {
            // The button row is shown only when the widget info asks for controls.
            views.setViewVisibility(R.id.buttons_container, widgetInfo.isShowControls() ? View.VISIBLE : View.GONE);
        }

        applyTextStyle(views);
        return views;
    }

    /**
     * Re-renders whenever the screen turns on; it is registered in onStart and unregistered in
     * releaseSubclassResources.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                updateViews();
            }
        }
    };

    /**
     * Set only for provider 6; onReceiveIntent forwards intents with target id 3 to it, and in
     * this file only the provider-6 factories build such intents.
     */
    private SmallClockWidgetLayout forecastController;


    /**
     * Activity intents open the main screen with action "open". Broadcast intents go back to
     * ClockWidgetProvider as updates tagged with target 3 and the item id, which onReceiveIntent
     * routes to forecastController.
     */
    private Intent createOpenIntent(boolean isActivity, int itemId) {
        Intent result;
        if (isActivity) {
            result = MainIntents.createMainIntent(context);
            result.setAction("open");
        }
        else {
            result = new Intent(getContext(), ClockWidgetProvider.class);
            result.setAction(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            result.putExtra("extra_target_id", 3);
            result.putExtra("extra_item_id", itemId);
        }
        return result;
    }

    @Override
    public void onOptionsChanged(Bundle newOptions) {
        super.onOptionsChanged(newOptions);
        applySizeFromBundle(newOptions);
        if (widgetData.getWidgetInfo().providerId == 6) {
            forecastController.setForecastConfig(ForecastDayData.fromWeather(getStyle(), getStyle().getWidget(getWidgetId())));
        }

        updateViews();
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        super.onReceiveIntent(intent);

        // Intents are ignored when there is no widget data or the widget is not visible.
        if (widgetData == null) return;
        
        if (!isVisible()) return;

        if(intent.hasExtra("extra_target_id") && intent.getIntExtra("extra_target_id", -1) == 3) {
            forecastController.forwardIntent(intent);
            return;
        }

        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        // Only intents carrying a locationId refresh the location line; others stop here.
        if (locationId == null) return;

        updateLocationLine();
    }

    /**
     * A non-null getWidgetSize() overrides the passed bundle. Portrait uses minWidth and maxHeight
     * and landscape uses maxWidth and minHeight, both converted to pixels.
     */
    private void applySizeFromBundle(Bundle data) {
        WidgetOptions options = new WidgetOptions(data);
        if (getWidgetSize() != null) {
            options = getWidgetSize();
        }
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthPx = DensityUtils.dpToPx(context, portrait ? options.minWidth : options.maxWidth);
        int heightPx = DensityUtils.dpToPx(context, portrait ? options.maxHeight : options.minHeight);
        getStyle().getWidget(getWidgetId());
        if (widgetData.getWidgetInfo().providerId == 6) {
            forecastController.setSize(widthPx, heightPx, portrait);
        }
        else {
            this.heightPx = heightPx;
            this.widthPx = widthPx;
            // Both sides go through dpToPx, so this compares the widget height against 145dp.
            bigView = heightPx >= DensityUtils.dpToPx(context, 145);
            // Legacy helpers exist only below API 17 after onStart; otherwise only the calculator
            // gets the new size.
            if (legacyWeatherHelper != null) {
                legacyWeatherHelper.setBigView(bigView);
                legacyWeatherHelper.setClockSizeLimit(this.heightPx);
                legacyWeatherHelper.setAmPmSizeLimit(this.widthPx);
            }
            if (legacyClockHelper != null) {
                legacyClockHelper.setBigView(bigView);
                legacyClockHelper.onSizeChanged(this.heightPx);
                legacyClockHelper.setAvailableWidth(this.widthPx);
            }
            clockLayoutCalculator.setSize(this.widthPx, this.heightPx);
        }
    }

    /**
     * A rotation changes which min/max option values apply, so the size is recomputed before the
     * redraw.
     */
    private final YoHost.OrientationListener settingsChangeListener = (o) -> {
        applySizeFromBundle(getWidgetOptions());
        updateViews();
    };

    private Listener<Event> locationChangeListener3 = (Event e) -> {
        WidgetMomentChangeEvent event = (WidgetMomentChangeEvent) e;
        // An event matches if its widgetId equals either the location id or the resolved id; on a
        // match the moment is copied in and the model is invalidated and applied, and the views
        // are redrawn either way.
        if (CoreUtils.areEqual(widgetData.getLocationInfo().getId(), event.widgetId) || CoreUtils.areEqual(widgetData.getLocationInfo().getResolvedId(), event.widgetId)) {
            MomentModel moment = widgetData.getMomentModel();
            moment.moment.assign(event.moment);
            moment.invalidateAll();
            moment.apply();
        }
        updateViews();
    };

}

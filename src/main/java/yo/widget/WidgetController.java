/*
 * Base class that drives one home-screen widget: it keeps a WidgetModel for the widget's location,
 * subscribes to location, remote-config and screen on/off signals in start, and removes them in
 * dispose. Subclasses build RemoteViews in updateContent, reached through updateRemoteViews, which
 * first notifies updateQueue listeners. refreshWeather starts current and forecast loads and sets
 * isRefreshing; the finish listeners clear their task fields, and onLoadFinish, once both are
 * null, aligns the end to a whole second after the refresh began before clearing isRefreshing and
 * redrawing. It also builds the intents and pending intents used for widget clicks.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.events.ValueEvent;
import app.util.DeviceUtils;
import app.util.SystemServices;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.activity.MainIntents;
import yo.app.R;
import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.small.NanoWidgetProvider;

abstract public class WidgetController {

    /**
     * Wraps any failure from the AppWidgetManager options call, so callers can tell a lost widget
     * service from other errors.
     */
    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception e) {
            super(e);
        }
    }

    /**
     * Dispatched with a doUpdateRemoteViews event on every redraw request, even while updates are
     * disabled; dispose removes all its listeners.
     */
    public Signal updateQueue = new Signal();

    /**
     * if updates are disabled, remote views are not refreshed
     */
    public boolean updatesEnabled = true;
    /**
     * true after dispose call
     */
    protected boolean isDisposed = false;

    private boolean isStarted = false;
    private final String logTag;
    protected final WidgetInfo widgetParams;
    /**
     * Taken from providerId, not from the info's widgetId; it is passed as the target view id of
     * location pending intents, while manager calls and the other intents use widgetData's
     * widgetId.
     */
    protected final int widgetId;
    protected boolean isVisible = true;
    /**
     * Read by refreshWeather; when false only current weather is reloaded.
     */
    protected boolean showForecast;
    protected Context context;
    //is set to true when refresh started
    protected boolean isRefreshing;
    protected WidgetModel widgetData;
    /**
     * Start time of the latest refresh; onLoadFinish measures the elapsed time from it.
     */
    private long lastRefreshTime;
    private WidgetOptions widgetSize;


    /**
     * Rejects info without a location id before any state is set, then applies the host's shared
     * widget settings as the style.
     */
    public WidgetController(Context context, WidgetInfo widgetParams, String logTag) {
        this.context = context;
        this.logTag = logTag;
        if (widgetParams.locationId == null) {
            throw new IllegalStateException("locationId is null");
        }
        this.widgetData = new WidgetModel(widgetParams);
        this.widgetId = widgetParams.providerId;
        this.widgetParams = widgetParams;

        logDebug(logTag, "init: " + widgetParams.widgetId);
        setStyle(YoHost.getInstance().getModel().getWidgetSettings());
    }

    public abstract RemoteViews createRemoteViews();

    public void updateViews(){
        if (isRefreshing) return; //not updating view while refresh to keep refresh animation
        updateRemoteViews();
    }

    @TargetApi(16)
    protected Bundle getWidgetOptions() {
        AppWidgetManager manager = SystemServices.getAppWidgetManager(getContext());
        try {
            return manager.getAppWidgetOptions(widgetData.getWidgetInfo().widgetId);
        } catch(Exception e) {
            throw new WidgetServiceDeadException(e);
        }
    }

    public Context getContext() {
        return context;
    }

    public WidgetOptions getWidgetSize() {
        return widgetSize;
    }

    public int getWidgetId(){
        return widgetData.getWidgetInfo().widgetId;
    }

    public WidgetModel getWidgetData() {
        return widgetData;
    }

    /**
     * Shared by all controllers and increased before each use, so every pending intent built here
     * gets a distinct request code and FLAG_UPDATE_CURRENT does not overwrite another pending
     * intent's extras.
     */
    public static int requestCodeCounter = 1000;

    public int nextRequestCode() {
        return ++requestCodeCounter;
    }

    public WidgetSettings getStyle() {
        return style;
    }

    private WidgetSettings style;

    /**
     * Reports disposal by checking widgetData, which dispose clears as its last step; the
     * isDisposed field is set at its start.
     */
    public boolean isDisposed(){
        return widgetData == null;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isEnabled() {
        return updatesEnabled;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * By default it launches main activity.
     */
    protected void updateLocationLine() {
        openWidgetActivity(null, null);
    }

    private WeatherLoadTask currentWeatherTask;
    private WeatherLoadTask forecastWeatherTask;

    /**
     * Refresh weather from server
     */
    public void refreshWeather() {
        DebugLog.logDebugFormat(this.logTag, "onRefreshWeather: myIsRefreshing=%b", isRefreshing);
        if (isRefreshing) return;
        lastRefreshTime = System.currentTimeMillis();

        WeatherLoadTask currentWeatherReloadTask;
        boolean currentWeatherFinished = false;
        boolean isRefreshingCurrentWeather = false;
        WeatherLoadTask forecastTask;
        boolean forecastFinished = false;
        boolean isRefreshingForecast = false;
        currentWeatherReloadTask = widgetData.getMomentModel().location.weather.current.loadWeather(true);
        if (currentWeatherReloadTask == null) {
            currentWeatherFinished = true;
        } else {
            currentWeatherFinished = currentWeatherReloadTask.isFinished();
        }
        // With Debug2.throwOnError a missing task aborts the refresh by throwing; otherwise it is
        // only reported to analytics and the refresh goes on.
        if (currentWeatherReloadTask == null) {
            if (Debug2.throwOnError) {
                throw new RuntimeException("currentWeatherReloadTask null");
            } else {
                DebugLog.analyticsAssertLabeled("onWidgetRefresh", "currentWeatherReloadTask null");
            }
        } else if (!currentWeatherFinished) {
            currentWeatherTask = currentWeatherReloadTask;
            currentWeatherReloadTask.onFinishSignal.add(currentLoadFinishListener);
            isRefreshingCurrentWeather = true;
        }
        DebugLog.logDebugFormat(this.logTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", currentWeatherReloadTask, currentWeatherFinished);

        if (showForecast) {
            forecastTask = widgetData.getMomentModel().location.weather.forecast.loadWeather(true);
            if (forecastTask == null) {
                forecastFinished = true;
            } else {
                forecastFinished = forecastTask.isFinished();
            }
            if (forecastTask == null) {
                if (Debug2.throwOnError) {
                    throw new RuntimeException("forecastTask null");
                } else {
                    DebugLog.analyticsAssertLabeled("onWidgetRefresh", "forecastTask null");
                }

            } else if (!forecastFinished) {
                forecastWeatherTask = forecastTask;
                forecastTask.onFinishSignal.add(forecastLoadFinishListener);
                isRefreshingForecast = true;
            }
            DebugLog.logDebugFormat(this.logTag, "onRefreshWeather: forecastTask=%s, finished=%b", forecastTask, forecastFinished);
        }

        isRefreshing = isRefreshingCurrentWeather | isRefreshingForecast;
        DebugLog.logDebugFormat(this.logTag, "onRefreshWeather: show refreshing=%b", isRefreshing);
        updateRemoteViews();
    }

    /**
     * Runs when the current-weather task finishes: it unsubscribes, clears the task so
     * onLoadFinish sees it as done, and passes false so the one-second alignment applies.
     */
    private rs.lib.mp.event.Listener<rs.lib.mp.event.Event> currentLoadFinishListener = new rs.lib.mp.event.Listener<rs.lib.mp.event.Event>() {

        @Override
        public void onEvent(rs.lib.mp.event.Event e) {
            logDebug(logTag, "onEvent: %s, finished=%b", e, currentWeatherTask.isFinished());

            currentWeatherTask.onFinishSignal.remove(this);
            currentWeatherTask = null;
            onLoadFinish(false);
        }
    };

    /**
     * Same steps as the current-weather listener, for the forecast task.
     */
    private rs.lib.mp.event.Listener<rs.lib.mp.event.Event> forecastLoadFinishListener = new rs.lib.mp.event.Listener<rs.lib.mp.event.Event>() {

        @Override
        public void onEvent(rs.lib.mp.event.Event e) {
            logDebug(logTag, "onEvent: %s, finished=%b", e, forecastWeatherTask.isFinished());

            forecastWeatherTask.onFinishSignal.remove(this);
            forecastWeatherTask = null;
            onLoadFinish(false);
        }

    };

    /**
     * Selects this widget's configured location id in the location model, then redraws unless a
     * refresh is running.
     */
    public void selectLocation() {
        widgetData.getLocation().select(widgetData.getWidgetInfo().locationId);
        updateViews();
    }

    protected void launchMainActivity() {
        Intent notificationIntent = MainIntents.createMainIntent(context);
        notificationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetData.getWidgetInfo().widgetId);
        notificationIntent.putExtra("locationId", widgetData.getLocation().getId());
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), nextRequestCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Step to which the end of a refresh is aligned, measured from lastRefreshTime.
     */
    private static final long UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    /**
     * Waits until both task fields are null. With 2350 ms elapsed the remainder is 350, above the
     * 20 ms tolerance, so it reschedules itself on the main thread after 1000 - 350 = 650 ms with
     * true, which skips the check and ends at 3000 ms. A remainder of 20 ms or less ends the
     * refresh at once.
     */
    private void onLoadFinish(boolean isTimeoutFinish) {
        DebugLog.logDebugFormat(logTag, "onLoadFinish: f=%b", isTimeoutFinish);
        if (currentWeatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready");
            return;
        }

        if (forecastWeatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready");
            return;
        }

        long now = System.currentTimeMillis();
        long delay = now - lastRefreshTime;
        long reminder = delay % UPDATE_INTERVAL;
        if (!isTimeoutFinish && reminder > 20) {
            delay = UPDATE_INTERVAL - reminder;
            logDebug(logTag, "onLoadFinish: delaying because of animation %d", delay);
            SystemContext.getInstance().mainThreadDispatcher.postDelayed(() -> {
                onLoadFinish(true);
                return null;
            }, delay);
            return;
        }
        DebugLog.logDebug(logTag, "onLoadFinish: all tasks finished");

        isRefreshing = false;
        updateViews();
    }

    /**
     * Opens the main activity at this widget's current location; updateLocationLine calls it with
     * no date or time extras.
     */
    protected void openWidgetActivity(String taskExtra, String actionExtra) {
        String locationId = widgetData.getLocation().getId();
        startLocationActivity(context, locationId, taskExtra, actionExtra);
    }

    /**
     * taskExtra and actionExtra are sent as the date and time extras; the new-task flag is needed
     * to start an activity from a non-activity context, and clear-task replaces any existing task.
     */
    public static void startLocationActivity(Context context, String locationId, String taskExtra, String actionExtra) {
        Intent intent = MainIntents.createMainIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", taskExtra);
        intent.putExtra("time", actionExtra);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Subscribes to location changes, remote-config changes and screen on/off, and outside silent
     * mode loads current weather from the cache on Lollipop and later and sets up background
     * auto-update; subclass setup follows in onStart, and dispose undoes each subscription.
     */
    public void start() {
        if (DebugLog.soundLogEnabled) {
            DebugLog.logInfo("WidgetController.start(), id=" + getWidgetId());
        }

        isStarted = true;
        Location location = widgetData.getLocation();
        location.onChange.add(this.locationChangeListener);
        LocationWeather weather = location.weather;
        RemoteConfigController configController = YoHost.getInstance().getAppSettings();
        if (!DebugLog.silentMode) {
            if (DeviceUtils.hasLollipop) {
                YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(widgetData.getWidgetInfo().locationId, "current");
            }

            CurrentWeather current = weather.current;
            WeatherUpdater updater = current.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            // Auto-update is switched on exactly when the remote config reports aggressive
            // background download as forbidden; autoUpdateListener applies the same rule when the
            // config changes.
            current.setAutoUpdate(configController.isAggressiveBackgroundDownloadForbidden());
        }
        configController.remoteConfigSignal.add(autoUpdateListener);
        YoHost.getInstance().screenOnSignal.add(weatherDownloadListener);
        YoHost.getInstance().screenOffSignal.add(delayListener);
        onStart();
    }

    abstract protected void onStart();

    /**
     * Listeners hear of every redraw request because the dispatch comes before the updatesEnabled
     * check. Exceptions from updateContent are logged and rethrown only in debug builds.
     */
    private void updateRemoteViews() {
        updateQueue.dispatch(new Event("doUpdateRemoteViews"));
        if (!updatesEnabled) return;

        try{
            updateContent();
        } catch (Exception e){
            DebugLog.logThrowable(e);
            if (Debug2.isDebug) throw new RuntimeException(e);
        }
    }

    abstract protected void updateContent();

    protected Intent createIntent(Class<? extends WidgetConfigurationActivity> configurationActivityClass) {
        return createWidgetIntent(configurationActivityClass, context, widgetData.getWidgetInfo().widgetId);
    }

    public static Intent createWidgetIntent(Class<? extends WidgetConfigurationActivity> configurationActivityClass, Context context, int widgetId) {
        Intent intent = new Intent(context, configurationActivityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    /**
     * Alpha 51 is 20% of 255, dimming the refresh icon while a refresh runs.
     */
    public static void applyIconColors(RemoteViews views, WidgetSettings style, boolean isRefreshing) {
        Integer textColor = style.textColor;
        RemoteViewsHelper.setViewColorFilter(views, R.id.iv_configuration, textColor);
        RemoteViewsHelper.setViewColorFilter(views, R.id.iv_refresh, textColor);
        RemoteViewsHelper.setViewAlpha(views, R.id.iv_refresh, isRefreshing ? 51 : 255);
    }

    /**
     * Uses the style's background, except when the widget's resolved location is the one the panel
     * currently shows and is not home: then opacity 0.8 and a fixed color are forced. Opacity 0.8
     * becomes alpha (int)(0.8 * 255) = 204.
     */
    protected void applyBackground(RemoteViews views, int viewId) {
        WidgetSettings style = this.style;
        views.setImageViewResource(viewId, style.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);
        String locationId = widgetData.getLocation().getResolvedId();
        String currentLocationId = YoHost.getInstance().getPanelHost().getCurrentLocationId();
        String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        boolean isCurrentLocation = CoreUtils.areEqual(locationId, currentLocationId) && !CoreUtils.areEqual(locationId, homeId);
        float opacity = style.getBackgroundAlpha();
        int backgroundColor = style.backgroundColor;
        if (isCurrentLocation) {
            opacity = 0.8f;
            backgroundColor = 0xff117eb1;
        }
        RemoteViewsHelper.setViewAlpha(views, viewId, (int) (opacity * 255));
        // ORing in 0xff000000 makes the color opaque, leaving transparency to the separate alpha
        // call above.
        RemoteViewsHelper.setViewColorFilter(views, viewId, backgroundColor | 0xff000000);
    }

    protected void applyPressure(RemoteViews views, int viewId) {
        MomentWeather w = widgetData.getMomentModel().weather;
        Pressure p = w.pressure;
        StringBuilder result = new StringBuilder();
        result.append(LocaleManager.getString("Pressure"));
        result.append(" ");
        // A pressure error or missing weather shows a question mark after the label.
        if (p.error != null || !w.have) {
            result.append("?");
        } else {
            result.append(WeatherUtil.formatPressureValue(w));
            float trend = p.trend;
            Float.isNaN(trend);
        }

        applyText(views, viewId, result.toString());
    }

    protected PendingIntent createLocationPendingIntent() {
        int widgetId = widgetData.getWidgetInfo().widgetId;
        return WidgetController.createUpdatePendingIntent(context, widgetId, widgetData.getLocation().getId(), this.widgetId);
    }

    /**
     * Only logs the orientation and the parsed options; the size field is set separately through
     * setWidgetSize.
     */
    public void onOptionsChanged(Bundle options) {
        WidgetOptions widgetOptions = new WidgetOptions(options);
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        DebugLog.logDebugFormat(logTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, widgetOptions);
    }

    protected void applyTextStyle(RemoteViews views) {
        applyIconColors(views, getStyle(), isRefreshing);
    }

    protected void logDebug(String tag, String format, Object... args) {
        if (DebugLog.soundLogEnabled) DebugLog.logDebugFormat(tag, format, args);
    }

    abstract protected void releaseSubclassResources();

    private rs.lib.mp.event.Listener<rs.lib.mp.event.Event> locationChangeListener = new rs.lib.mp.event.Listener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            // Only a switch to a different location triggers a cache load, and only outside silent
            // mode on Lollipop or later, as in start.
            LocationDelta delta = (LocationDelta) ((ValueEvent) event).value;
            if (!delta.switched) return;
            if (DebugLog.silentMode) return;
            if (!DeviceUtils.hasLollipop) return;
            Location location = widgetData.getLocation();
            YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "current");
        }
    };
    private rs.lib.mp.event.Listener<rs.lib.mp.event.Event> autoUpdateListener = new rs.lib.mp.event.Listener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            RemoteConfigController configController = YoHost.getInstance().getAppSettings();
            boolean isBackgroundDownloadForbidden = configController.isAggressiveBackgroundDownloadForbidden();
            CurrentWeather current = widgetData.getLocation().weather.current;
            current.setAutoUpdate(isBackgroundDownloadForbidden);
        }
    };

    /**
     * On screen on, the download delay is cleared and, if the last provider allows background
     * weather, current weather loads at once; onWeatherChanged runs either way.
     */
    private rs.lib.mp.event.Listener<rs.lib.mp.event.Event> weatherDownloadListener = new rs.lib.mp.event.Listener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            RemoteConfigController configController = YoHost.getInstance().getAppSettings();
            LocationWeather weatherModel = widgetData.getLocation().weather;
            CurrentWeather currentWeatherModel = weatherModel.current;
            currentWeatherModel.setDownloadDelay(0);
            if (configController.isBackgroundWeatherAllowed(currentWeatherModel.getLastResponseProviderId())) {
                currentWeatherModel.loadWeather(false);
            }
            onWeatherChanged();
        }
    };

    protected void onWeatherChanged() {

    }

    /**
     * On screen off, the remote config's background delay is applied to current-weather downloads
     * when the last provider allows background weather; onDelayChanged runs either way.
     */
    private rs.lib.mp.event.Listener<rs.lib.mp.event.Event> delayListener = new rs.lib.mp.event.Listener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            RemoteConfigController configController = YoHost.getInstance().getAppSettings();
            CurrentWeather currentWeatherModel = widgetData.getLocation().weather.current;
            if (configController.isBackgroundWeatherAllowed(currentWeatherModel.getLastResponseProviderId())) {
                long delay = configController.getConfigLong("limit_background_weather_delay_ms");
                currentWeatherModel.setDownloadDelay(delay);
            }
            onDelayChanged();
        }
    };

    protected void onDelayChanged() {
        
    }

    public void setEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    public void setStyle(WidgetSettings style) {
        this.style = style;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    protected void applyWeatherIcon(RemoteViews remoteViews, int viewId) {
        WidgetSettings style = getStyle();
        MomentWeather weather = widgetData.getMomentModel().weather;

        // Missing or expired weather hides the icon, and so does an index of -1 from the picker;
        // otherwise the drawn resource is the icon set's base id plus the index.
        int visibility = !weather.have || weather.isExpired() ? View.INVISIBLE : View.VISIBLE;
        remoteViews.setViewVisibility(viewId, visibility);
        if (visibility == View.VISIBLE) {
            boolean isNight = widgetData.getMomentModel().isNight();

            String iconSetId = style.getIconSet();
            logDebug(logTag, "updateWeatherIcon: iconSetId=%s", iconSetId);
            int iconIndex = pickIconIndex(weather, isNight);
            if (iconIndex == -1) {
                remoteViews.setViewVisibility(viewId, View.INVISIBLE);
                return;
            }
            int iconBase = WidgetUtils.getIconResource(iconSetId);
            WidgetUtils.applyIconStyle(remoteViews, viewId, iconSetId, iconBase + iconIndex);
        }
    }

    protected int pickIconIndex(MomentWeather w, boolean isNight) {
        int i = widgetData.getIconPicker().pickForDayTime(w, isNight);
        return i == -1 ? -1 : i;
    }

    protected PendingIntent createRefreshPendingIntent() {
        // While refreshing, null removes the click handler, so the widget cannot start a second
        // refresh.
        if (isRefreshing) return null;
        Intent refreshIntent = createRefreshIntent();
        return PendingIntent.getBroadcast(context, ++requestCodeCounter, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast limited to this package, naming the widget by its manager id.
     */
    private Intent createRefreshIntent() {
        Intent refreshIntent = new Intent();
        refreshIntent.setAction("yo.widget.ACTION_REFRESH");
        refreshIntent.setPackage(context.getPackageName());
        refreshIntent.putExtra("extra_widget_id", widgetData.getWidgetInfo().widgetId);
        return refreshIntent;
    }

    protected void applyText(RemoteViews remoteViews, int viewId, String s) {
        remoteViews.setTextViewText(viewId, s);
        applyTextColor(remoteViews, viewId);
    }

    /**
     * Targets NanoWidgetProvider with the standard update action whatever widget type calls it;
     * targetRemoteViewId travels as extra_target_id.
     */
    public static PendingIntent createUpdatePendingIntent(Context context, int appWidgetId, String locationId, int targetRemoteViewId) {
        Intent refreshIntent = new Intent(context, NanoWidgetProvider.class);
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshIntent.putExtra("locationId", locationId);
        refreshIntent.putExtra("date", (String) null);
        refreshIntent.putExtra("extra_target_id", targetRemoteViewId);
        return PendingIntent.getBroadcast(context, ++requestCodeCounter, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void applyTextColor(RemoteViews views, int viewId) {
        // Forces full opacity on the style's text color.
        views.setTextColor(viewId, getStyle().textColor | 0xFF000000);
    }

    protected void applyRefreshClick(RemoteViews views) {
        views.setOnClickPendingIntent(R.id.btn_refresh, createRefreshPendingIntent());
    }

    /**
     * Task listeners and signal subscriptions are removed before releaseSubclassResources, and
     * widgetData is disposed and cleared last because the earlier steps read it. Methods that read
     * widgetData cannot be used afterwards.
     */
    public void dispose() {
        logDebug(logTag, "dispose: id=%d", getWidgetId());

        isDisposed = true;
        if (currentWeatherTask != null) {
            currentWeatherTask.onFinishSignal.remove(currentLoadFinishListener);
            currentWeatherTask = null;
        }

        if (forecastWeatherTask != null) {
            forecastWeatherTask.onFinishSignal.remove(forecastLoadFinishListener);
            forecastWeatherTask = null;
        }

        Location location = widgetData.getLocation();
        if (location.onChange.contains(locationChangeListener)) {
            location.onChange.remove(locationChangeListener);
        }

        YoHost.getInstance().getAppSettings().remoteConfigSignal.remove(autoUpdateListener);
        YoHost.getInstance().screenOnSignal.remove(weatherDownloadListener);
        YoHost.getInstance().screenOffSignal.remove(delayListener);
        updateQueue.removeAll();
        releaseSubclassResources();

        widgetData.dispose();
        widgetData = null;
    }

    public void setWidgetSize(WidgetOptions widgetSize) {
        this.widgetSize = widgetSize;
    }

    public void onReceiveIntent(Intent intent) {
    }
}

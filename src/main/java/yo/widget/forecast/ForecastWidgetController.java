/*
 * Drives one forecast home-screen widget. It sizes a ForecastPresenter from the launcher's
 * reported widget dimensions, feeds it day data built from the widget settings and location
 * weather, and pushes the presenter's RemoteViews through AppWidgetManager. onStart wires
 * listeners on the location, moment model, panel selection and remote config, and
 * releaseSubclassResources removes them again, so the two must stay paired. Cell taps become
 * PendingIntents built by two factory lambdas, which either broadcast back to
 * ForecastWidgetProvider or open the main activity. Size changes from options, explicit sizes or
 * orientation all funnel into updateLayoutSize, which redraws only when the presenter's size
 * actually changes.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import app.core.DebugLog;
import app.core.SystemContext;

import app.events.ValueEvent;

import app.util.DensityUtils;
import app.util.DeviceUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;

import rs.lib.util.DisplayUtils;

import yo.activity.MainIntents;
import yo.app.R;
import yo.host.WidgetMomentChangeEvent;
import yo.host.YoHost;
import yo.host.sensor.ForecastSelection;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetSettings;
import yo.widget.forecast.cell.ForecastDayData;
import yo.widget.forecast.cell.ForecastPresenter;

public class ForecastWidgetController extends WidgetController implements ForecastSettings {
	private ForecastPresenter presenter;

	/**
	 * Re-applies the background download flag to the forecast's auto-update on every remote config
	 * change, the same value onStart sets, so a new config takes effect while the widget runs.
	 */
	private Listener<Event> remoteConfigListener = (event) -> {
        boolean isAggressiveBackgroundDownloadForbidden = YoHost.getInstance().getAppSettings().isAggressiveBackgroundDownloadForbidden();
        widgetData.getLocation().weather.forecast.setAutoUpdate(isAggressiveBackgroundDownloadForbidden);
	};

	public ForecastWidgetController(Context context, WidgetInfo widgetData) {
        super(context, widgetData, "ForecastWidgetController");

        // Day cells get an intent carrying the day index as item id plus date extras; each call
        // takes a fresh request code, so pending intents for different cells don't collapse into
        // one.
        PendingIntentFactory pendingIntentFactory = (dayIndex, openDetails, info, millis) -> {
            Intent intent = createIntent(openDetails, dayIndex);
            putDateExtras(intent, millis);
            return createPendingIntent(intent, openDetails, nextRequestCode());
        };

        // The info area uses item id -1 and location and time extras instead of a date.
        InfoPendingIntentFactory infoPendingIntentFactory = (dayIndex, openDetails, info, millis) -> {
            Intent intent = createIntent(openDetails, -1);
            putLocationExtras(intent, info, millis);
            return createPendingIntent(intent, openDetails, nextRequestCode());
        };

        Resources resources = this.context.getResources();
        boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width;
        int height;

        // On API 15 and older with no explicit size, the options bundle is not read; a fixed size
        // of 640dp (tablet) or 320dp wide by 110dp high is used instead.
        if (android.os.Build.VERSION.SDK_INT <= 15 && getWidgetSize() == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            Context systemContext = SystemContext.getInstance().getContext();
            WindowManager windowManager = (WindowManager)systemContext.getSystemService("window");
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getMetrics(metrics);
            boolean isTablet = DisplayUtils.isTablet(this.context);
            int widthDp = isTablet ? 640 : 320;
            widgetOptions = new WidgetOptions(widthDp, 110, widthDp, 110);

            width = DensityUtils.dpToPx(this.context, widthDp);
            height = DensityUtils.dpToPx(this.context, 110);
        } else {

            WidgetOptions options;
            // Without an explicit size, the launcher's option bundle is stored in widgetOptions
            // and corrected by checkProblemWidgetSize, which also registers the orientation
            // listener.
            if (getWidgetSize() == null) {
                Bundle bundle = getWidgetOptions();
                widgetOptions = new WidgetOptions(bundle);
                options = checkProblemWidgetSize(widgetOptions);
            } else {
                options = getWidgetSize();
            }

            // Portrait takes minWidth and maxHeight, landscape takes maxWidth and minHeight; for
            // example, options of 250x110 to 320x180 give 250x180dp in portrait or 320x110dp in
            // landscape, before conversion to pixels.
            width = DensityUtils.dpToPx(this.context, isPortrait ? options.minWidth : options.maxWidth);
            height = DensityUtils.dpToPx(this.context, isPortrait ? options.maxHeight : options.minHeight);
            DebugLog.logInfo("init: ForecastWidgetController() isPortrait=" + isPortrait);
        }

		WidgetSettings settings = getStyle();
		MomentModel momentModel = this.widgetData.getMomentModel();
		presenter = new ForecastPresenter(momentModel);
		// The presenter gets its day data and size before any rendering, and contentChangedSignal
		// lets it trigger a push of new views on its own.
		presenter.setDayData(ForecastDayData.fromWeather(settings, widgetData));
		presenter.setSize(width, height, isPortrait);
		presenter.setPendingIntentFactory(pendingIntentFactory);
		presenter.setInfoPendingIntentFactory(infoPendingIntentFactory);
		presenter.setSettingsListener(this);
		presenter.contentChangedSignal.add((event) -> {
            updateContent();
		});

		// The per-widget record may be absent, in which case the presenter keeps its default
		// controls setting.
		WidgetInfo widgetRecord = settings.getWidget(getWidgetId());
		if (widgetRecord != null) {
			presenter.setShowControls(widgetRecord.isShowControls());
		}
        showForecast = true;
    }

    /**
     * Recomputes the pixel size with the constructor's orientation rule, with an explicit widget
     * size overriding the corrected options, and refreshes the day data. Views are pushed only
     * when setSize reports a change and the widget is enabled.
     */
    private void updateLayoutSize() {
        WidgetOptions options = checkProblemWidgetSize(widgetOptions);
        if (getWidgetSize() != null) {
            options = getWidgetSize();
        }
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width  = DensityUtils.dpToPx(context, isPortrait ? options.minWidth : options.maxWidth);
        int height = DensityUtils.dpToPx(context, isPortrait ? options.maxHeight : options.minHeight);
        presenter.setDayData(ForecastDayData.fromWeather(getStyle(), getStyle().getWidget(getWidgetId())));
        if (presenter.setSize(width, height, isPortrait)) {
            if (isEnabled()) {
                updateContent();
            }
        }
    }

	public void createRefreshIntent() {
		// Does nothing while isRefreshing is set; otherwise triggers updateViews.
		if(isRefreshing) return;
		updateViews();
	}

	@Override
	protected void releaseSubclassResources() {
        // Undoes each registration made in onStart and by checkProblemWidgetSize; the location
        // listener is removed only if it is present.
        Location location = widgetData.getLocation();
        if (location.onChange.contains(locationChangeListener2)) location.onChange.remove(locationChangeListener2);
		widgetData.getMomentModel().onChange.remove(momentListener);
		YoHost.getInstance().getPanelHost().selectionChangeSignal.remove(weatherCacheListener);
		YoHost.getInstance().removeOrientationListener(orientationListener);
		presenter.contentChangedSignal.removeAll();
		YoHost.getInstance().getAppSettings().remoteConfigSignal.remove(remoteConfigListener);
		presenter.release();
	}

	@Override
	protected void onStart() {
		Location location = widgetData.getLocation();
        // The location id is needed for the cache reload below and for matching selection events
        // in weatherCacheListener.
        if (location.getId() == null) throw new IllegalStateException("location.getId() is null");
		LocationWeather weather = location.weather;
        location.onChange.add(locationChangeListener2);

		RemoteConfigController appSettings = YoHost.getInstance().getAppSettings();
		// In silent mode the weather updater is left untouched. Otherwise, on Lollipop and newer,
		// cached forecast data is loaded first, and auto-updating runs in background mode with the
		// long forecast retry intervals.
		if (!DebugLog.silentMode) {
			if (DeviceUtils.hasLollipop) {
				YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
			}
			ForecastWeather forecastWeather = weather.forecast;
			WeatherUpdater weatherUpdater = forecastWeather.getAutoUpdater();
			weatherUpdater.background = true;
			weatherUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			forecastWeather.setAutoUpdate(appSettings.isAggressiveBackgroundDownloadForbidden());
		}
		appSettings.remoteConfigSignal.add(remoteConfigListener);
		// Views are drawn once before the moment listener is attached, so the first render doesn't
		// wait for a model change.
		updateViews();
		widgetData.getMomentModel().onChange.add(momentListener);

		YoHost.getInstance().getPanelHost().selectionChangeSignal.add(weatherCacheListener);
		presenter.start();
	}



	private Listener<Event> momentListener = (event) -> {
        if (isRefreshing) return;
        MomentModelDelta delta = (MomentModelDelta)((ValueEvent)event).value;
        // Only changes to all data, weather, day or location warrant a redraw; other moment
        // changes are ignored.
        if (!delta.all && !delta.weather && !delta.day && delta.location == null) return;
        updateViews();
	};

	private Listener<Event> weatherCacheListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
			// Events for other widgets are ignored; the event's widgetId is compared
			// case-insensitively with this widget's location id.
			if (!e.widgetId.equalsIgnoreCase(widgetData.getLocation().getId())) return;
			presenter.onMomentChanged(e);

		}
	};

	@Override
	protected void updateContent() {
		logDebug("ForecastWidgetController", "doUpdateRemoteViews");
		RemoteViews remote = createRemoteViews();
		// Null means the controller is disposed or the panel host is missing, so nothing is
		// pushed.
		if (remote == null) return;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(getWidgetId(), remote);
	}

	/**
	 * The locationId extra comes from this widget's location, not from info, and the time extra is
	 * omitted when millis is 0.
	 */
	protected void putLocationExtras(Intent intent, LocationInfo info, long millis) {
		String locationId = info.getId();
        intent.putExtra("locationId", widgetData.getLocation().getId());
		if(millis != 0) intent.putExtra("time", DateUtil.formatDateTime(millis));
		intent.putExtra("appWidgetId", widgetData.getWidgetInfo().widgetId);
	}

	@Override
	protected void onDelayChanged() {
		RemoteConfigController remoteConfig = YoHost.getInstance().getAppSettings();
        Location location = widgetData.getLocation();
        ForecastWeather weather = location.weather.forecast;

		// The configured delay applies only if background weather is allowed for the provider of
		// the last response.
		if (!remoteConfig.isBackgroundWeatherAllowed(weather.getLastResponseProviderId())) return;
		long configLong = remoteConfig.getConfigLong("limit_background_weather_delay_ms");
		weather.setDownloadDelay(configLong);
	}

	@Override
	protected void onWeatherChanged() {
        RemoteConfigController remoteConfig = YoHost.getInstance().getAppSettings();
        Location location = this.widgetData.getLocation();
        ForecastWeather forecast = location.weather.forecast;

		// The download delay is cleared even when the provider check below stops the load.
		forecast.setDownloadDelay(0);

		if (!remoteConfig.isBackgroundWeatherAllowed(forecast.getLastResponseProviderId())) return;
		forecast.loadWeather(false);
	}

	/**
	 * Non-config taps broadcast back to the provider and config taps start an activity.
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, which is why each
	 * cell needs its own request code.
	 */
	private PendingIntent createPendingIntent(Intent intent, boolean isConfig, int requestCode) {
		PendingIntent pendingIntent;
		if (!isConfig) {
			pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	/**
	 * itemId is only used for the broadcast intent; the config intent opens the main activity with
	 * action "open".
	 */
	private Intent createIntent(boolean isConfig, int itemId) {
		Intent intent;
		if(isConfig)
		{
            intent = MainIntents.createMainIntent(context);
            intent.setAction("open");
		}
		else {
			intent = new Intent(this.getContext(), ForecastWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("extra_item_id", itemId);
        }
		return intent;
	}

	/**
	 * The extras identify the widget, its location and the tapped day, with the date formatted
	 * from millis by DateUtil.
	 */
	private void putDateExtras(Intent intent, long millis) {
		int widgetId = widgetData.getWidgetInfo().widgetId;
		intent.putExtra("appWidgetId", widgetId);
		intent.putExtra("locationId", widgetData.getLocation().getId());
		intent.putExtra("date", DateUtil.formatDate(millis));
	}

	private YoHost.OrientationListener orientationListener = (isPortrait) -> {
        logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);

        // Older APIs keep the fixed size computed in the constructor, so orientation changes are
        // ignored there.
        if(android.os.Build.VERSION.SDK_INT <= 15) return;

        updateLayoutSize();
        createRefreshIntent();
	};


	public void updateRemoteViews() {
	}

	private WidgetOptions widgetOptions;

	@Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		// The new bundle replaces the stored options before the layout is recomputed.
		widgetOptions = new WidgetOptions(options);
		this.updateLayoutSize();
	}

	@Override
	public void applyRemoteViews(RemoteViews views) {
		// Text style is always applied, but click handlers are attached only while the widget is
		// visible. The configuration button opens ForecastWidgetConfigurationActivity with its own
		// request code.
		applyTextStyle(views);
		if (!isVisible) return;
		applyRefreshClick(views);

		int requestCode = ++requestCodeCounter;
		Intent intent = createIntent(ForecastWidgetConfigurationActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
	}


    @Override
    public void onReceiveIntent(Intent intent) {
        logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", widgetData.getWidgetInfo().widgetId, intent);
        if(widgetData == null) return;
        // Intents reach the presenter only while the widget is visible.
        if (!isVisible()) return;
        presenter.handleIntent(intent);
    }

	@Override
	public RemoteViews createRemoteViews() {
		if (this.isDisposed) return null;
		WidgetInfo widgetData = this.widgetData.getWidgetInfo();
		int selectedDay = 0;
		// When hidden, day 0 is used; when visible, the selected day comes from the panel host's
		// cache for this widget id.
		if (isVisible) {
			ForecastSelection panelHost = YoHost.getInstance().getPanelHost();
			if (panelHost == null) return null;
			selectedDay = panelHost.getCachedValue(widgetData.widgetId);
		}
		logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", widgetData.widgetId, selectedDay);
		WidgetSettings settings = getStyle();
		presenter.setSelectedDay(selectedDay);
		presenter.setDayData(ForecastDayData.fromWeather(settings, widgetData));
		// Views are dimmed while a refresh is running.
		presenter.setDimmed(isRefreshing);
		WidgetInfo widgetRecord = settings.getWidget(getWidgetId());
		if (widgetRecord != null) {
			presenter.setShowControls(widgetRecord.isShowControls());
		}
		return presenter.getRemoteViews();
	}

	@Override
	public void setWidgetSize(WidgetOptions options) {
		super.setWidgetSize(options);
		// An explicit size takes precedence over the options in updateLayoutSize.
		updateLayoutSize();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		presenter.setVisible(visible);
	}

    // Works around devices reporting a widget width that does not fit the screen
    private WidgetOptions checkProblemWidgetSize(WidgetOptions options) {
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", options);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // A device counts as suspicious when minWidth in pixels is zero or less, or is wider than
        // the screen's short side.
        int minLevel = DensityUtils.dpToPx(context, options.minWidth);
        int shortScreenSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == 1;

        boolean isSuspiciousDevice = (minLevel > shortScreenSide || minLevel <= 0);

        WidgetOptions adjustedOptions = options.clone();
        // The listener is added on every call, including each call from updateLayoutSize.
        YoHost.getInstance().addOrientationListener(this.orientationListener);

        logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
        // In portrait, minWidth becomes the screen width minus one forecast cell, in dp; for
        // example, a 1080px width, a 240px cell and density 3 give (1080-240)/3 = 280dp. Zero max
        // width and heights are filled, with minHeight defaulting to 124dp.
        if (isSuspiciousDevice && isPortrait) {
            int remoteCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            int customMinWidth = (int)((displayMetrics.widthPixels - remoteCellWidth)/displayMetrics.density);
            adjustedOptions.minWidth = customMinWidth;
            if (adjustedOptions.maxWidth == 0) adjustedOptions.maxWidth = customMinWidth;
            if (adjustedOptions.minHeight == 0) adjustedOptions.minHeight = 124;
            if (adjustedOptions.maxHeight == 0) adjustedOptions.maxHeight = adjustedOptions.minHeight;

            logDebug("ForecastWidgetController", "checkProblemWidgetSize.:"
                    + " display:w=%d,h=%d,den=%f, customMinWidth=%d", displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density, customMinWidth);
        }

        DebugLog.logInfo("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + options.minWidth + ", maxWidth=" + options.maxWidth + ", minHeight=" + options.minHeight + ", maxHeight=" + options.maxHeight + ", display.width=" + displayMetrics.widthPixels + ", display.height=" + displayMetrics.heightPixels);

        // In portrait, minHeight is set to the unadjusted options.maxHeight, replacing any value
        // filled above.
        if (isPortrait) {
            adjustedOptions.minHeight = options.maxHeight;
        }

        logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", adjustedOptions);
        return adjustedOptions;
    }

    private Listener<Event> locationChangeListener2 = (event) -> {
        LocationDelta delta = (LocationDelta)((ValueEvent)event).value;
        // A switched location reloads forecast data from cache under the same silent-mode and
        // Lollipop conditions as onStart.
        if (delta.switched && !DebugLog.silentMode && DeviceUtils.hasLollipop) {
            Location location = widgetData.getLocation();
            YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
        }
    };
}

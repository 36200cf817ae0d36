/*
 * Keeps one WidgetController per home-screen widget id in a SparseArray and drives their
 * lifecycle. Once the host model has loaded, onHostReady rebuilds controllers from the saved
 * WidgetSettings and purges widgets the AppWidgetManager no longer has bound. Later widgets arrive
 * through widgetCreated2 or onWidgetConfigFinish2. Every insertion goes through putController,
 * which re-checks the pre-Lollipop update service, lazily registers a receiver for the refresh
 * action, and announces the widget id on widgetListeners. Refresh broadcasts are routed by widget
 * id to the matching controller's refreshWeather.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.util.DensityUtils;
import app.util.DeviceUtils;

import rs.lib.mp.Analytics;
import rs.lib.core.ErrorLogger;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

public class WidgetHost {
	/**
	 * Set by onHostReady only after restoreWidgets returns, so an exception during restore leaves
	 * it false. WidgetProvider ignores updates and option changes until it is true.
	 */
	private boolean restored;
	/**
	 * Keyed by app widget id. Entries are inserted only through putController and removed only
	 * through removeWidget.
	 */
	private SparseArray<WidgetController> controllers = new SparseArray<WidgetController>();
	private Context context;

	public Signal<Integer> widgetListeners = new Signal<Integer>();
	/**
	 * Same Signal object as widgetListeners, so listeners added under either name receive the same
	 * dispatches.
	 */
	public Signal<Integer> onNewWidget = widgetListeners;

	private RefreshReceiver receiver;

	public WidgetHost(Context context) {
		this.context = context;
	}

	/**
	 * The receiver is registered on the first call only; later calls return early, so it is never
	 * registered twice.
	 */
	private void registerReceiver() {
        if (receiver != null) {
            return;
        }
        receiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter("yo.widget.ACTION_REFRESH");
        context.registerReceiver(receiver, intentFilter);
        if(DebugLog.isSoundLogEnabled)DebugLog.logDebug("WidgetHost", "registerReceiver: receiver registered");
    }

	private void restoreWidgets() {
		// Asserts the main thread. The model must also be fully loaded, otherwise an
		// IllegalStateException is thrown before anything is restored.
		SystemContext.getInstance().mainThreadDispatcher.checkThread();
		HostModel hostModel = YoHost.getInstance().getModel();
		if (!YoHost.getInstance().isLoadFinished()) {
			throw new IllegalStateException("HostModel is not loaded yet");
		}
        WidgetSettings settings = hostModel.getWidgets();
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        ArrayList<WidgetInfo> widgetInfos = settings.getWidgets();
        if (DebugLog.isSoundLogEnabled){
            DebugLog.logInfo("Restoring widets, size=" + widgetInfos.size());
        }
		// One map is reused for every analytics event, and each put replaces the single "value"
		// entry before the next logEvent.
		Map<String, String> eventParameters = new HashMap<String, String>(); 

		eventParameters.put("value", Boolean.toString(widgetInfos.size() != 0));
		Analytics.logEvent("widgets_have", eventParameters);

		if (widgetInfos.size() != 0) {
			eventParameters.put("value", settings.getIconSet());
			Analytics.logEvent("widgets_icon_set", eventParameters);
		}

		String resolvedId;
		ArrayList<Integer> removedIds = new ArrayList<Integer>();
		for (int i = 0, n = widgetInfos.size(); i < n; i++) {
			WidgetInfo info = widgetInfos.get(i);
			// A widget whose resolved location has no loaded info stays in settings, is reported,
			// and has its info requested. It gets no controller in this pass.
			resolvedId = locationManager.resolveId(info.locationId);
			if (LocationInfoCollection.geti().get(resolvedId) == null) {
				ErrorLogger.setValue("locationId", info.locationId);
				ErrorLogger.setValue("resolvedId", resolvedId);

				Throwable error = new IllegalStateException("location info missing, skipped, loading info...");
				ErrorLogger.report(error);
				YoHost.getInstance().downloadLocationInfo(resolvedId, "WidgetHost");
				continue;
			}

			int providerId = info.providerId;
			// Entries with providerId -1 stay in settings but get neither an analytics event nor a
			// controller.
			if (providerId != -1) {
				// Out-of-range ids are tagged "?" instead of indexing past providerNames; for
				// example, 5 maps to "clock" and 9 to "?".
				String providerIdTag = providerId < WidgetProvider.providerNames.length ? WidgetProvider.providerNames[providerId] : "?";
				eventParameters.put("value", providerIdTag);
				Analytics.logEvent("widgets_provider", eventParameters);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// A null provider info means the system no longer has this widget id bound, so the
				// entry is queued for purging.
				AppWidgetProviderInfo instalProviderInfo = appWidgetManager.getAppWidgetInfo(info.widgetId);
				boolean bound = instalProviderInfo != null;
				if (DebugLog.isSoundLogEnabled){
                    DebugLog.logInfo("restore widget, id=" + info.widgetId + ", bound=" + bound + ", providerId=" + info.providerId);
                }
				// Ids are only collected here and removed after the loop, because
				// settings.removeWidget shrinks the same list that widgetInfos refers to and is
				// being iterated.
				if (!bound) {
					removedIds.add(info.widgetId);
				} else if (getController(info.widgetId) == null) {
					Context systemContext = SystemContext.getInstance().getContext();
					// widgetCreated2 registers the controller but does not start it, hence the
					// explicit start. It returns null when location info is missing.
					WidgetController wc = widgetCreated2(systemContext, info.providerId, info.widgetId);
					if (wc != null) wc.start();
				}
			}
		}

		// remove purged widgets
		for (int i = 0, n = removedIds.size(); i < n; i++) {
			int id = removedIds.get(i);
			settings.removeWidget(id);
			DebugLog.logInfo("widget purged, id=" + id);
		}
		// removeWidget already marked the settings dirty, so this single flush dispatches the
		// change listeners once for the whole purge.
		if (removedIds.isEmpty()) return;
		hostModel.getWidgets().flushChanges();
	}

	/**
	 * Only detaches the controller and re-checks the service. Disposing it and removing its
	 * WidgetInfo from settings are left to the caller, as WidgetProvider.handleDeleted does.
	 */
	public void removeWidget(int id) {
		controllers.remove(id);
		validateUpdateService();
		registerReceiver();
	}

	public boolean isRestored() {
		return restored;
	}

	/**
	 * Calls selectLocation on each non-disposed controller and skips disposed ones.
	 */
	public void pauseControllers() {
		for (int i = 0, n = controllers.size(); i < n; i++) {
			int key = controllers.keyAt(i);
			WidgetController wc = controllers.get(key);
			if (wc.isDisposed()) continue;
			wc.selectLocation();
		}
	}

	public void onHostReady() {
		restoreWidgets();
		restored = true;
	}

	/**
	 * Controllers that are already started are left alone, so repeated calls never start one
	 * twice.
	 */
	public void updateControllers() {
		for (int i = 0, n = controllers.size(); i < n; i++) {
			int key = controllers.keyAt(i);
			WidgetController wc = controllers.get(key);
			if (wc.isStarted()) continue;
			wc.start();
		}
	}

	/**
	 * On API 21 and above this returns immediately. Below that, WidgetUpdateService should run
	 * exactly when at least one controller exists. For example, size 0 with the service running
	 * stops it, size 2 with it stopped starts it, and matching states do nothing.
	 */
	public void validateUpdateService() {
		if (Build.VERSION.SDK_INT >= 21) return;
		boolean serviceRunning = DeviceUtils.isServiceRunning(this.context, WidgetUpdateService.class);
		boolean expectedServiceRunning = controllers.size() != 0;
        DebugLog.logInfo("WidgetHost.validateWidgetUpdateService()"
                + ", size=" + controllers.size()
                + ", isServiceRunning=" + serviceRunning);
		if (serviceRunning != expectedServiceRunning) {
			Intent intent = new Intent(this.context, WidgetUpdateService.class);
            if(!expectedServiceRunning){
                this.context.stopService(intent);
            } else {
                this.context.startService(intent);
            }
        }
	}
		
	/**
	 * Handles the result of a widget's configuration screen. It creates or updates the stored
	 * WidgetInfo from the result extras and persists it. Then it either re-selects the location of
	 * an existing controller or creates, registers and starts a new one.
	 */
	public void onWidgetConfigFinish2(Context context, int providerId, int widgetId, Intent resultIntent){
        if (DebugLog.isSoundLogEnabled){
            DebugLog.logInfo("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }
		String selectedId = resultIntent.getStringExtra("selectedId");
        HostModel hostModel = YoHost.getInstance().getModel();
        WidgetSettings settings = hostModel.getWidgets();
		WidgetInfo info = settings.getWidget(widgetId);
		if (info == null) {
			info = new WidgetInfo(widgetId, providerId, selectedId);
			settings.addWidget(info);
		}
		info.locationId = selectedId;
		info.setShowControls(resultIntent.getBooleanExtra("showControls", false));
		boolean showLocation = resultIntent.getBooleanExtra("showLocation", true);
		info.showLocation = showLocation;
        Options.getWrite().invalidate();

        // markDirty is needed because editing an existing WidgetInfo does not mark the settings
        // dirty, and flushChanges dispatches only when dirty.
        settings.markDirty();
		settings.flushChanges();
		
		// dispatch to all controllers
		for (int i = 0, n = controllers.size(); i < n; i++) {
			int key = controllers.keyAt(i);
			if (key == widgetId) continue;

			WidgetController wc = controllers.get(key);
			if (wc.isDisposed()) continue;
			wc.selectLocation();
		}
		
		// finalize selected controller
		WidgetController wc = controllers.get(widgetId);
		// An existing controller only re-selects its location, and no new controller is made.
		if (wc != null) {
			wc.selectLocation();
			return;
		}
		
		LocationManager locationManager = hostModel.getLocationManager();
		String resolvedId = locationManager.resolveId(selectedId);
		// Without loaded location info no controller is created. Unlike widgetCreated2, no
		// download is requested here.
		if (LocationInfoCollection.geti().get(resolvedId) == null) {
			ErrorLogger.setValue("locationId", selectedId);
			ErrorLogger.setValue("resolvedId", resolvedId);
			
			Throwable error = new IllegalStateException("locationInfo missing");
			ErrorLogger.report(error);
			
			return;
		}
		
		Context systemContext = SystemContext.getInstance().getContext();
		wc = createController(systemContext, providerId, info);
		putController(widgetId, wc);
		wc.start();
	}

	/**
	 * Returns a new list, so callers can loop over it while the controllers map changes. Null
	 * values are left out.
	 */
	public List<WidgetController> getControllers() {
		List<WidgetController> list = new ArrayList<WidgetController>();
		for (int i = 0; i < controllers.size(); i++) {
			int key = controllers.keyAt(i);
			WidgetController wc = controllers.get(key);
			if (wc != null) {
				list.add(wc);
			}
		}
		return list;
	}

	/**
	 * Creates and registers, but does not start, a controller for a widget id. It returns null in
	 * three cases: providerId is -1, a controller already exists for the id, or the location info
	 * is not loaded. In the last case a download of that info is requested.
	 */
	public WidgetController widgetCreated2(Context context, int providerId, int widgetId) {
        if (DebugLog.isSoundLogEnabled){
            DebugLog.logInfo("widgetCreated(), widgetId=" + widgetId);
        }
		if (providerId == -1) {
			DebugLog.logSevere("WidgetHost.widgetCreated(), providerId is -1, skipped");
			return null;
		}

		WidgetController exists = controllers.get(widgetId);
		if (exists != null) {
			DebugLog.logSevere("WidgetHost.widgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
			return null;
		}
		
		HostModel hostModel = YoHost.getInstance().getModel();
        WidgetSettings settings = hostModel.getWidgets();

		WidgetInfo info = settings.getWidget(widgetId);
		if (info == null) {
			// A widget with no stored settings defaults to the "#home" location. addWidget marks
			// the settings dirty but does not flush.
			info = new WidgetInfo(widgetId, providerId, "#home");
			settings.addWidget(info);
		}

		String id = info.locationId;
		LocationManager locationManager = hostModel.getLocationManager();
		String resolvedId = locationManager.resolveId(id);
		LocationInfoCollection collection = LocationInfoCollection.geti();

		if (collection.get(resolvedId) == null) {
			ErrorLogger.setValue("resolvedId", resolvedId);
			ErrorLogger.report(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
			YoHost.getInstance().downloadLocationInfo(resolvedId, "WidgetHost");
			return null;
		}

		WidgetController wc = createController(context, providerId, info);
		putController(widgetId, wc);

		return wc;
	}
	
	/**
	 * Maps provider ids to controller types: 1 mini, 2 nano, 3 forecast, 4 inspector, and both 5
	 * and 6 clock. Any other id, including -1, throws.
	 */
	public WidgetController createController(Context context, int providerId, WidgetInfo info) {
		if (providerId == 1) return new MiniWidgetController(context, info);

        if (providerId == 2) return new NanoWidgetController(context, info);

        if (providerId == 3) return new ForecastWidgetController(context, info);

		if (providerId == 4) return new InspectorWidgetController(context, info);

        if (providerId == 5 || providerId == 6) return new ClockWidgetController(context, info);

        throw new RuntimeException("Unexpected widget provider id: " + providerId);
	}
	
	/**
	 * Returns the default size in dp for each provider, with min equal to max. Widths for ids 1,
	 * 4, 5 and 6 come from dimension resources read through the host's own context, not the
	 * argument. Ids 2 and 3 are fixed; for example, id 2 gives 58 by 68.
	 */
	public WidgetOptions getWidgetSize(Context context, int providerId) {
		if (providerId == 1) {
			int dp = DensityUtils.getDimensionInDp(this.context, R.dimen.mini_widget_min_width);
			return new WidgetOptions(dp, 68, dp, 68);
		}

		if (providerId == 2) return new WidgetOptions(58, 68, 58, 68);


		if (providerId == 3) return new WidgetOptions(304, 153, 304, 153);

        if (providerId == 4) {
            int dp = DensityUtils.getDimensionInDp(this.context, R.dimen.inspector_widget_min_width);
            return new WidgetOptions(dp, 145, dp, 145);
        }

        if (providerId == 5) {
            int dp = DensityUtils.getDimensionInDp(this.context, R.dimen.clock_widget_min_width);
            return new WidgetOptions(dp, 145, dp, 145);
        }

        if (providerId == 6) {
            int dp = DensityUtils.getDimensionInDp(this.context, R.dimen.small_clock_widget_min_width);
            return new WidgetOptions(dp, 58, dp, 58);
        }

        throw new RuntimeException("Unexpected widget provider id: " + providerId);
	}
	
	/**
	 * Single insertion point for controllers. After storing one, it re-checks the update service,
	 * makes sure the refresh receiver exists, and then notifies widgetListeners with the widget
	 * id.
	 */
	private void putController(int widgetId, WidgetController wc) {
		controllers.put(widgetId, wc);
		validateUpdateService();
		registerReceiver();
		
		widgetListeners.dispatch(widgetId);
	}

	public WidgetController getController(int widgetId) {
		return controllers.get(widgetId);
	}
	
	private void onWidgetIntent(Intent intent) {
		// Broadcasts without the extra_widget_id extra read as -1 and are ignored.
		int widgetId = intent.getIntExtra("extra_widget_id", -1);
		if (widgetId == -1) return;
		
		WidgetController wc = controllers.get(widgetId);
		// When no controller matches, the miss is reported to analytics with the controller count
		// and the intent, and the refresh is dropped.
		CoreUtils.assertNotNull(wc, String.format("WidgetController NOT found for widgetId=%d", widgetId));
		if (wc == null) {
			DebugLog.analyticsAssertLabeled(
					"WidgetController NOT found",
					String.format("widgets total=%d,widgetId=%d,onIntent=%s", controllers.size(), widgetId, intent));
            return;
		}

		wc.refreshWeather();
	}

	/**
	 * Receives the refresh action registered in registerReceiver and forwards each intent to
	 * onWidgetIntent.
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
            if (DebugLog.isSoundLogEnabled){
                DebugLog.logDebugFormat("WidgetHost", "onReceive: intent=%s", intent);
            }
			WidgetHost.this.onWidgetIntent(intent);
		}
		
	}

	/**
	 * Returns the first controller, in ascending widget-id order, whose location id is "#home", or
	 * null when none matches.
	 */
	public WidgetController getHomeController() {
		for (int i = 0, n = controllers.size(); i < n; i++) {
			int key = controllers.keyAt(i);
			WidgetController wc = controllers.get(key);
			if ("#home".equals(wc.getWidgetData().getLocation().getId())) {
				return wc;
			}
		}
		return null;
	}

	/**
	 * The first widget known to this host, or null when there is none.
	 */
	public WidgetInfo getWidgetInfo() {
		// valueAt walks the array in ascending widget-id order, so the result belongs to the
		// smallest id among non-disposed controllers.
		for (int i = 0, n = controllers.size(); i < n; i++) {
			WidgetController wc = controllers.valueAt(i);
			if (!wc.isDisposed()) return wc.getWidgetData().getWidgetInfo();
		}
		return null;
	}

	/**
	 * Applies the current widget settings to every live controller and redraws it.
	 */
	public void updateAll() {
		WidgetSettings settings = YoHost.getInstance().getModel().getWidgets();
		// Iterates a snapshot from getControllers and skips disposed controllers.
		for (WidgetController wc : getControllers()) {
			if (wc.isDisposed()) continue;
			wc.setStyle(settings);
			wc.updateViews();
		}
	}

	/**
	 * Starts the controllers that are not started yet and reapplies each widget's weather
	 * auto-update from the remote config.
	 */
	public void applyWeatherSettings() {
		// Starts pending controllers first. It then passes isAggressiveBackgroundDownloadForbidden
		// directly to setAutoUpdate on each live controller's current weather.
		updateControllers();
		boolean forbidden = YoHost.getInstance().getAppSettings().isAggressiveBackgroundDownloadForbidden();
		for (WidgetController wc : getControllers()) {
			if (wc.isDisposed()) continue;
			wc.getWidgetData().getLocation().weather.current.setAutoUpdate(forbidden);
		}
	}
}

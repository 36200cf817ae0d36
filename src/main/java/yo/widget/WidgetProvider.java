/*
 * Receives the system's app widget broadcasts for one provider type, whose id each subclass passes
 * to the constructor. Every callback is deferred with YoHost.runAfterHostReady and then handled
 * against the WidgetHost. Updates create or start controllers, deletions dispose controllers and
 * drop their settings, and option changes are forwarded. Other intents reach the widget's
 * controller once its location info is loaded.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.ErrorLogger;

import yo.host.YoHost;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Indexed by provider id to tag analytics events. Index 0 is a placeholder, and 1 to 6 match
     * the ids WidgetHost.createController accepts.
     */
    public static String[] providerNames = { "empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small" };
    /**
     * Passed to widgetCreated2 in handleUpdate, so a newly seen widget gets this provider's
     * controller type.
     */
    protected int providerId;

	protected WidgetProvider(int providerId) {
        if (DebugLog.isSoundLogEnabled){
            DebugLog.logInfo("WidgetProvider(), providerId=" + providerId);
        }
        this.providerId = providerId;
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		YoHost.getInstance().runAfterHostReady(() -> handleDeleted(context, appWidgetIds));
	}

	/**
	 * For each id, the controller is detached from the host before it is disposed, and then its
	 * WidgetInfo is removed. Settings are flushed and the write options invalidated once, after
	 * the loop.
	 */
	public void handleDeleted(Context context, int[] appWidgetIds) {
        if (DebugLog.isSoundLogEnabled){
            DebugLog.logInfo("WidgetProvider.onDeleted()");
        }
		WidgetSettings settings = YoHost.getInstance().getModel().getWidgets();
		for (int i = 0; i < appWidgetIds.length; i++) {
			int id = appWidgetIds[i];
            if (DebugLog.isSoundLogEnabled){
                DebugLog.logInfo("widget deleted, id=" + id);
            }
			WidgetHost host = YoHost.getInstance().getWidgetUpdater();
			WidgetController wc = host.getController(id);
			if (wc == null) {
				DebugLog.logSevere("WidgetProvider.onDeleted(), widgetController not found for id=" + id + ", skipped");
				return;
			}

			host.removeWidget(id);
			wc.dispose();

			settings.removeWidget(id);
			
			// Controllers that also implement YoHost.OrientationListener are removed from YoHost's
			// listeners as well.
			if (wc instanceof YoHost.OrientationListener) {
				YoHost.getInstance().removeOrientationListener((YoHost.OrientationListener)wc);
			}
		}
		settings.flushChanges();

		Options.getWrite().invalidate();
	}
		
	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onEnabled(Context context) {
	}

    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        YoHost.getInstance().runAfterHostReady(() -> handleOptionsChanged(context, appWidgetManager, appWidgetId, newOptions));
    }

	public void handleOptionsChanged(
			Context context,
			AppWidgetManager appWidgetManager,
			int appWidgetId,
			Bundle newOptions) {

		WidgetHost host = YoHost.getInstance().getWidgetUpdater();
		// Option changes that arrive before the host has restored its widgets are dropped, and
		// unknown widget ids are ignored.
		if (!host.isRestored()) return;

		WidgetController wc = host.getController(appWidgetId);
		if (wc != null) wc.onOptionsChanged(newOptions);

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches standard widget actions to onUpdate, onDeleted and the other
		// callbacks. Every intent, including those, is then also passed to handleIntent.
		super.onReceive(context, intent);
		YoHost.getInstance().runAfterHostReady(() -> handleIntent(context, intent));
	}
	
	private void handleIntent(Context context, Intent intent) {
		WidgetHost host = YoHost.getInstance().getWidgetUpdater();
		
		Bundle bundle = intent.getExtras();
		// Intents without extras are ignored. A missing appWidgetId extra reads as 0.
		if (bundle == null) return;
		
		int widgetId = bundle.getInt("appWidgetId");
		String action = intent.getAction();
		
		if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(action)) {
			// The remove action reuses onDeleted, which defers again through runAfterHostReady
			// before handleDeleted runs.
			onDeleted(context, new int[] {widgetId});
			return;
		}
		
		WidgetController wc = host.getController(widgetId);
		DebugLog.logInfo("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + widgetId + ", widgetController=" + wc);
		if (wc != null) {
			// If the controller's resolved location has no loaded info, the intent is dropped and
			// a download of that info is requested.
			String resolvedId = wc.getWidgetData().getLocation().getResolvedId();
			if (LocationInfoCollection.geti().get(resolvedId) == null) {
				ErrorLogger.setValue("resolvedId", resolvedId);
				
				Throwable error = new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo");
				ErrorLogger.report(error);
				
				YoHost.getInstance().downloadLocationInfo(resolvedId, "WidgetProvider");
				return;
			}
			
			wc.onReceiveIntent(intent);
		}
	}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        YoHost.getInstance().runAfterHostReady(() -> handleUpdate(context, appWidgetManager, appWidgetIds));
    }

	/**
	 * Does nothing until WidgetHost.isRestored is true. For each id, a missing controller is
	 * created with this provider's id. An already started controller only redraws, while one that
	 * is not yet started is started.
	 */
	public void handleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetHost host = YoHost.getInstance().getWidgetUpdater();
		if (!host.isRestored()) return;

		if (DebugLog.isSoundLogEnabled){
            DebugLog.logInfo("WidgetProvider.onUpdateAfterHostReady(), Host=" + YoHost.getInstance()
                    + ", appWidgetIds.length=" + appWidgetIds.length);
        }
		for (int i = 0; i < appWidgetIds.length; i++) {
			int widgetId = appWidgetIds[i];
			WidgetController wc = host.getController(widgetId);
			if (wc == null) {
				wc = host.widgetCreated2(SystemContext.getInstance().getContext(), this.providerId, widgetId);
				if (wc == null) {
					DebugLog.logInfo("widgetController is null, skipped");
					// A widget that cannot be created is skipped; the remaining ids are still
					// processed.
					continue;
				}
			}

			if (wc.isStarted()) {
				wc.updateViews();
			} else {
				wc.start();
				if (DebugLog.isSoundLogEnabled){
				    DebugLog.logInfo("WidgetProvider.onUpdate(), widgetId=" + widgetId);
				}
			}
		}
		
		HostModel hostModel = YoHost.getInstance().getModel();
		WidgetSettings settings = hostModel.getWidgets();
		// widgetCreated2 may have added WidgetInfo entries, which marks the settings dirty; this
		// flush dispatches those changes once for the whole batch.
		settings.flushChanges();
	}

}

/*
 * Base controller for the small weather widgets. It builds RemoteViews from the current location
 * and weather and pushes them to AppWidgetManager. Subclasses supply the view ids through setIds
 * and the layout through updateRemoteViews. onStart draws once, then subscribes to weather and
 * location changes, and releaseSubclassResources unsubscribes. A pixel width, taken from the
 * widget options and the orientation, sizes the temperature font when fitting is on.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.core.DebugLog;

import app.util.DensityUtils;

import rs.lib.mp.event.Listener;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.small.fontsize.TemperatureFontSizer;

public abstract class WeatherWidgetController extends WidgetController {

	/**
	 * Both listeners redraw on a change of the weather model or of the panel host's location.
	 */
	private Listener weatherListener = (e) -> updateViews();

	private Listener locationListener = (e) -> updateViews();

	public WeatherWidgetController(Context context, WidgetInfo info, String id) {
		super(context, info, id);

		// Below API 16 the width stays 0, so the font sizer falls back to its maximum size.
		if (Build.VERSION.SDK_INT >= 16) {
			updateLayout(getWidgetOptions());
		}
	}

	/**
	 * Returns the layout resource id used for the widget's remote views.
	 */
	protected abstract int updateRemoteViews();
	/**
	 * Set by the subclass and read without a null check when building views, so it must be set
	 * before any redraw.
	 */
	private ViewIds ids;

	/**
	 * Despite its name, holds the widget width in pixels and is passed as maxWidth to the
	 * temperature font sizer.
	 */
	private int layoutId;


	protected class ViewIds {
		/**
		 * Background view id, also receives clicks.
		 */
		public int backgroundId;
		/**
		 * Location name text view id.
		 */
		public int locationNameId;
		/**
		 * Temperature text view id.
		 */
		public int temperatureId;
		/**
		 * Weather icon view id.
		 */
		public int weatherIconId;
		/**
		 * Tells if the taller layout is used.
		 */
		public boolean tallLayout;
	}

	public ViewIds getIds() {
		return this.ids;
	}

	public void setIds(ViewIds v) {
		this.ids = v;
	}


	/**
	 * Portrait uses the option's minWidth and landscape its maxWidth, converted from dp to pixels.
	 */
	protected void updateLayout(Bundle options) {

		WidgetOptions op = new WidgetOptions(options);
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (isPortrait) {
			this.layoutId = DensityUtils.dpToPx(context, op.minWidth);
		} else {
			this.layoutId = DensityUtils.dpToPx(context, op.maxWidth);
		}
	}


	@Override
	protected void releaseSubclassResources() {
		widgetData.getWeatherModel().onChange.remove(weatherListener);
		YoHost.getInstance().getPanelHost().onLocationChange.remove(locationListener);
	}


	@Override
	protected void onStart() {
		updateViews();
		widgetData.getWeatherModel().onChange.add(weatherListener);
		YoHost.getInstance().getPanelHost().onLocationChange.add(locationListener);

	}

	@Override
	protected void updateContent() {
		// Skips the update when there is no panel host or no views could be built. Otherwise the
		// background view gets the location click intent and the views go to the manager under
		// this widget's id.
		if (YoHost.getInstance().getPanelHost() == null) return;
		RemoteViews views = createRemoteViews();
		if (views == null) return;
		PendingIntent intent = createLocationPendingIntent();
		views.setOnClickPendingIntent(ids.backgroundId, intent);
		AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
	}

	@Override
	public RemoteViews createRemoteViews() {
		String id = widgetData.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info == null) {
			DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
			return null;
		}
		MomentWeather w = widgetData.getWeatherModel().weather;
		if (DebugLog.soundLogEnabled) {
			DebugLog.logInfo("WidgetController.updateRemoteViews(), location name=" + info.formatTitleWithSubtitle());
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), updateRemoteViews());

		applyBackground(views, ids.backgroundId);

		views.setTextViewText(ids.locationNameId, info.formatTitle());
		applyTextColor(views, ids.locationNameId);

		String temperature = WeatherUtil.formatTemperature(w, false);
		views.setTextViewText(ids.temperatureId, temperature);	
		// In size mode 1 the temperature font is shrunk to fit the stored pixel width; in other
		// modes the layout's size stays.
		if (getWidgetData().getConfig().temperatureSizeMode == 1) {
			TemperatureFontSizer temperatureFontSizer = new TemperatureFontSizer();
			temperatureFontSizer.temperatureText = temperature;
			temperatureFontSizer.maxWidth = layoutId;
			temperatureFontSizer.computeFontSize();
			RemoteViewsHelper.setViewTextSize(views, ids.temperatureId, temperatureFontSizer.getFontSize());
         }
		
		applyTextColor(views, ids.temperatureId);

        applyWeatherIcon(views, ids.weatherIconId);
		return views;
	}

	@Override
	public void onReceiveIntent(Intent intent) {
		super.onReceiveIntent(intent);
        if (widgetData == null) return;
        if (!isVisible()) return;

		Bundle b = intent.getExtras();
        String id = b.getString("locationId");
        if (id == null) return;

        launchMainActivity();
    }

    @Override
    public void onOptionsChanged(Bundle options) {
		// Recomputes the width from the new options before redrawing.
		super.onOptionsChanged(options);
		updateLayout(options);
		updateViews();
    }
}

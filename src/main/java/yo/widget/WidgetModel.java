/*
 * Wraps one widget's data: its WidgetInfo, a Location selected from the info's locationId with
 * auto-updaters configured, a MomentModel over that location, an icon picker and a WidgetConfig.
 * dispose releases the moment model before the location it was built on.
 */
package yo.widget;

import app.core.DisplayInfo;

import yo.host.YoHost;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class WidgetModel {
	private WidgetInfo widgetInfo;
	private Location location;
	private MomentModel momentModel;
	protected WeatherIconPicker iconPicker;

	public WidgetModel(WidgetInfo widgetInfo) {
		this.widgetInfo = widgetInfo;

		location = new Location(YoHost.getInstance().getModel().getLocationManager(), "widget");
		String id = widgetInfo.locationId;
		// A WidgetInfo without a locationId is rejected with an IllegalStateException.
		if (id == null) throw new IllegalStateException("locationId is null");

		location.select(id);
		location.weather.current.presentationSafeExpirationAge = true;
		// Connection detection on both the current and forecast auto-updaters follows a device
		// check from DisplayInfo.
		boolean supportsConnectionDetecting = DisplayInfo.isNotXiaomi();
		location.weather.current.getAutoUpdater().setConnectionDetectionSupported(supportsConnectionDetecting);
		location.weather.forecast.getAutoUpdater().setConnectionDetectionSupported(supportsConnectionDetecting);
		momentModel = new MomentModel(location, "widget model, id=" + widgetInfo.widgetId);
		
		iconPicker = new WeatherIconPicker();
	}
	
	/**
	 * After this call, getLocation, getLocationInfo, getMomentModel and getWeatherModel return
	 * null. The moment model is disposed before the location it observes.
	 */
	public void dispose() {
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}

	public WidgetInfo getWidgetInfo() {
		return widgetInfo;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public MomentModel getMomentModel() {
		return momentModel;
	}
	
	public WeatherIconPicker getIconPicker() {
		return iconPicker;
	}

	/**
	 * Returns the same Location as getLocation, and getWeatherModel likewise returns the same
	 * MomentModel as getMomentModel.
	 */
	public Location getLocationInfo() {
		return location;
	}

	public MomentModel getWeatherModel() {
		return momentModel;
	}

	public WidgetConfig getConfig() {
		return config;
	}

	/**
	 * Initialised with the object, before the constructor body runs, even though it is declared
	 * last.
	 */
	private final WidgetConfig config = new WidgetConfig();
}

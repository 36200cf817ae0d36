/*
 * Builds one InspectorSmallWidget cell for a location from a MomentModel. createData first applies
 * styling from the public fields settings, sizeClass and alpha, then fills icon, wind, feels-like,
 * temperature and click intent from the model's weather, so those fields must be set before it
 * runs. The active flag decides whether the cell gets a click intent. onIntent handles a click:
 * when the host is paused it switches the panel host to the clicked location and the widget's
 * moment, otherwise it opens the location activity.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.core.SystemContext;
import app.units.UnitFormatter;
import app.units.UnitManager;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.sensor.ForecastSelection;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.weather.model.part.WindDirection;
import yo.widget.WidgetController;
import yo.widget.WidgetUtils;
import yo.widget.forecast.cell.ForecastCell;
import yo.widget.forecast.cell.ForecastCellConfig;
import yo.widget.forecast.cell.ForecastDayData;

public class InspectorWidgetData {
    public ForecastDayData settings;
    public ForecastCellConfig cellConfig;
    public int sizeClass;
    public float alpha;

    private boolean active;
    private Context context = SystemContext.getInstance().getContext();
    private final Location location;
    private final MomentModel model;

    public InspectorWidgetData(MomentModel normalMomentModel, Location location) {
        this.location = location;
        model = normalMomentModel;
    }

    /**
     * sizeClass becomes the background tint and settings.highTemp the text color, while
     * settings.hasWind picks a top-rounded background drawable over a square one.
     */
    private void applyStyle(InspectorSmallWidget cell) {
        cell.backgroundColor = sizeClass;
        cell.alpha = alpha;
        int bgIconRes;
        if (settings.hasWind) {
            bgIconRes = R.drawable.small_widget_top_rounded_background;
        }
        else {
            bgIconRes = R.drawable.small_widget_square_background;
        }
        cell.weatherIconRes = bgIconRes;
        cell.textColor = settings.highTemp;
    }

    public ForecastCell createData() {
        InspectorSmallWidget cell = new InspectorSmallWidget();
        applyStyle(cell);
        fillData(cell);
        return cell;
    }

    private void fillData(InspectorSmallWidget cell) {
        MomentWeather mw = model.weather;
        // The weather icon is hidden when weather is missing or expired, but the icon name and
        // resource id are still computed.
        boolean weatherExpired = !mw.have || mw.isExpired();
        cell.weatherVisible = !weatherExpired;

        cell.iconName = settings.description;
        boolean night = model.isNight();
        // The resource id is the base id for the description plus the offset returned by
        // WeatherIconPicker for the time of day.
        cell.iconResId = WidgetUtils.getIconResource(settings.description) + pickIcon(mw, night);

        // Wind and feels-like texts are set only for present, unexpired weather; otherwise they
        // stay null and the cell keeps the layout's own text.
        if (mw.have && !mw.isExpired()) {
            String s = this.formatWind(mw);
            if (s != null) {
                cell.windText = LocaleManager.getString("Wind") + " " + s;
            }
        }

        if (mw.have && !mw.isExpired()) {
            String s = WeatherUtil.formatFeelsLike(mw);
            if(s != null) {
                cell.feelsLikeText = s;
            }
        }
        // Temperature text is set even for missing or expired weather, unlike the lines above.
        cell.temperatureText = WeatherUtil.formatTemperature(mw, false, true);
        // The intent is built every time but attached only to active cells, so an inactive cell
        // gets a null click intent.
        PendingIntent clickIntent = WidgetController.createUpdatePendingIntent(context, settings.iconRes, this.location.getId(), 7);
        if (isActive()) {
            cell.clickIntent = clickIntent;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    private int pickIcon(MomentWeather weather, boolean isNight) {
        return new WeatherIconPicker().pickForDayTime(weather, isNight);
    }

    /**
     * Returns null when the speed is NaN. Speed and gusts are formatted as absolute values, and
     * gusts are appended after a dash only when they differ from the speed by more than 0.01. For
     * example, speed 5 and gusts 8 give both values joined by a dash, then the unit postfix and
     * the direction in parentheses. A variable direction appends the localized "Variable" instead,
     * and a NaN direction appends nothing.
     */
    protected String formatWind(MomentWeather weather) {
        Wind wind = weather.wind;
        float s;
        String speedText;
        s = wind.speed.getValue();
        if (Float.isNaN(s)) return null;
        speedText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(s), false);

        float g = wind.gustsSpeed.getValue();
        if (!Float.isNaN(g)) {
            if (Math.abs(Math.abs(s) - Math.abs(g)) > 0.01) {
                speedText += "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(g), false);
            }
        }
        speedText += " " + UnitFormatter.getPostfix(UnitManager.getInstance().getCurrentSystem().getUnit("wind_speed"));
        WindDirection windDirection = wind.direction;
        if (windDirection.variable) {
            speedText += " " + LocaleManager.getString("Variable");
        } else {
            float d = windDirection.getValue();
            if (!Float.isNaN(d)) {
                speedText += " " + "(" + WeatherUtil.formatWindDirection(d, true, false) + ")";
            }
        }

        return speedText;
    }

    public void onSizeChanged(int width, int height, boolean mustUpdateNow) {
        // not supported
    }

    /**
     * Does nothing without a model or without a locationId extra. The location activity opens only
     * when switchLocation returns false.
     */
    public void onIntent(Intent intent) {
        if (model == null) {
            return;
        }
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        if (switchLocation(locationId)) {
            return;
        }
        WidgetController.startLocationActivity(context, this.location.getId(), null, null);
    }

    /**
     * Returns true only when the host is paused and the panel is not already showing the same
     * moment at this location, matched by raw or resolved id. It then sets the panel location with
     * the widget's moment. A running host, or one already showing the same moment and location,
     * returns false.
     */
    protected boolean switchLocation(String locationId) {
        if (!YoHost.getInstance().isPaused()){
            return false;
        }
        ForecastSelection panelHost = YoHost.getInstance().getPanelHost();
        Moment selectedMoment = model.moment;
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String selectedId = panelHost.getLocationId();
        String selectedResolvedId = locationManager.resolveId(selectedId);
        if (panelHost.getMoment().equals(selectedMoment) && (CoreUtils.areEqual(selectedId, locationId) || CoreUtils.areEqual(selectedResolvedId, locationId))){
            return false;
        }
        panelHost.setLocation(locationId, selectedMoment);

        return true;
    }

    /**
     * Must be set before createData, because fillData reads it to decide whether the cell gets a
     * click intent.
     */
    public void setActive(boolean value) {
        this.active = value;
    }
}

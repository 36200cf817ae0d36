/*
 * Builds the RemoteViews for the notification's forecast. createRemoteViews() sets row visibility,
 * works out how many day cells fit, and adds one DayCell per day, built by createDayCell() from
 * the location's forecast intervals. ForecastTimeBar then fills the time bar row. The setters only
 * store values read by the next createRemoteViews(), so they must be called before it, and each
 * call builds a fresh view tree.
 */
package yo.notification.forecast;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import app.units.UnitManager;

import rs.lib.mp.locale.DateNames;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.Moment;

import yo.app.R;
import yo.host.migration2.HostConfig;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.Cwf;
import yo.widget.forecast.InfoPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.cell.DayCell;

/**
 * The expanded forecast of the ongoing notification: a row of day cells (the live day first, wider)
 * and under it the time bar of the selected day. The current weather section is filled by
 * ForecastNotification.
 */
public class ForecastWidget {
    /**
     * Tint of the selected day cell.
     */
    public static final int DEFAULT_COLOR = 0x3c73aa;

    private final Context context;
    private final Location location;
    private final Moment moment;
    private final ForecastTimeBarSettings settings;
    private final PendingIntentFactory dayIntentFactory;
    private final InfoPendingIntentFactory infoIntentFactory;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private boolean forecastEnabled = true;
    private int availableWidth;
    /**
     * Upper bound on day cells, 8 unless setMaxDays() changes it; the width and the forecast's own
     * day count can lower it further.
     */
    private int maxDays = 8;
    /**
     * Compared with each cell index; 0 by default, so today is selected unless selectItem() says
     * otherwise.
     */
    private int selectedItem;

    public ForecastWidget(Context context, Location location, Moment moment, ForecastTimeBarSettings settings,
                          PendingIntentFactory dayIntentFactory, InfoPendingIntentFactory infoIntentFactory) {
        this.context = context;
        this.location = location;
        this.moment = moment;
        this.settings = settings;
        this.dayIntentFactory = dayIntentFactory;
        this.infoIntentFactory = infoIntentFactory;
    }

    /**
     * Without the forecast only the current weather section stays.
     */
    public void setForecastEnabled(boolean value) {
        forecastEnabled = value;
    }

    /**
     * Width of the notification in px, which limits the number of day cells.
     */
    public void setAvailableWidth(int px) {
        availableWidth = px;
    }

    public void setMaxDays(int value) {
        maxDays = value;
    }

    /**
     * The day shown as selected, 0 is today.
     */
    public void selectItem(int item) {
        selectedItem = item;
    }

    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), settings.iconSize);
        // Clearing the day row first means the cells added below are the only ones in it.
        views.removeAllViews(R.id.forecast_row1);
        views.setViewVisibility(R.id.forecast_row1, forecastEnabled ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.timeBar_row, forecastEnabled ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.offer, View.GONE);
        LocationInfo info = location.getInfo();
        // Without the forecast or without location info, the views return with an empty day row
        // and no time bar update.
        if (!forecastEnabled || info == null) return views;

        int dayCount = settings.defaultCellDays;
        if (availableWidth > 0 && settings.spacing > 0) {
            // Width limit, e.g. availableWidth 1000, rowCount 40 and spacing 120 give 960 / 120 +
            // 1 = 9 cells at most; it is skipped while width or spacing is 0 or less.
            dayCount = Math.min(dayCount, (availableWidth - settings.rowCount) / settings.spacing + 1);
        }
        // The final count is the smallest of the settings, the width limit, maxDays and the days
        // the forecast actually has, so a 3-day forecast shows 3 cells.
        dayCount = Math.min(dayCount, Math.min(maxDays, location.weather.forecast.findForecastDayCount()));
        for (int i = 0; i < dayCount; i++) {
            views.addView(R.id.forecast_row1, createDayCell(i, dayCount, info).getRemoteViews());
        }

        ForecastTimeBar timeBar = new ForecastTimeBar(context, moment, location, settings, infoIntentFactory);
        timeBar.setNeedsPurchase(HostConfig.isFree());
        timeBar.updateViews(views);
        return views;
    }

    private DayCell createDayCell(int index, int dayCount, LocationInfo info) {
        ForecastWeather forecast = location.weather.forecast;
        // The start of the day that lies index days after the forecast's today, e.g. index 2 is
        // two steps of 86400000 ms later.
        long dayStart = DateUtil.startOfDay(forecast.createTodayDate()) + index * 86400000L;
        // The local day start is shifted by the location's time zone, giving the range passed to
        // findForecastIntervals().
        long gmtStart = DateUtil.fromGmtOffset(dayStart, info.getTimeZone());
        // The range ends one minute before the next day starts, e.g. 00:00 to 23:59, so it never
        // reaches the next day's start.
        long gmtEnd = gmtStart + 86400000L - 60000L;
        boolean selected = index == selectedItem;

        DayCell cell = new DayCell();
        cell.setLayoutId(index == 0 ? settings.gap : settings.padding);
        cell.setDayIndex(index);
        cell.setMaxDays(dayCount);
        cell.setHighlighted(selected);
        cell.setDayTint(settings.nowColor);
        cell.backgroundColor = settings.barHeight;
        if (settings.textColor != null) {
            cell.textColor = settings.textColor;
        }
        // The first cell always reads Today; the others use getDayOfWeek() minus one as the index
        // into the short day names.
        cell.setDayName(index == 0 ? LocaleManager.getString("Today")
                : DateNames.getShortDayNames().get(DateUtil.getDayOfWeek(dayStart) - 1));

        List<WeatherInterval> intervals = forecast.findForecastIntervals(gmtStart, gmtEnd);
        float min = Float.NaN;
        float max = Float.NaN;
        for (WeatherInterval interval : intervals) {
            float t = interval.getWeather().temperature.getValue();
            // Intervals without a temperature are skipped; min and max start as NaN and take the
            // first real value.
            if (Float.isNaN(t)) continue;
            if (Float.isNaN(min) || t < min) min = t;
            if (Float.isNaN(max) || t > max) max = t;
        }
        // Max comes before min, e.g. temperatures 12, NaN and 18 give max 18 and then min 12; with
        // no usable temperature the text is empty.
        cell.setTemperatureText(Float.isNaN(max) ? "" : formatTemperature(max) + " " + formatTemperature(min));

        // The day's icon is the weather that matters most from 6:00 on.
        List<WeatherInterval> dayIntervals = forecast.findForecastIntervals(gmtStart + 6 * 3600000L, gmtEnd);
        // With no intervals after 6:00 there is no interval, the icon is -1 and stays hidden.
        WeatherInterval interval = dayIntervals.isEmpty() ? null : Cwf.pickWeatherIntervalByPriorityAndIntensity(dayIntervals);
        int icon = interval == null ? -1 : iconPicker.pickForDayTime(interval.getWeather(), false);
        cell.setIconVisible(settings.showIcons && icon >= 0);
        cell.iconName = settings.iconSet;
        cell.iconPadding = icon;

        cell.setClickIntent(dayIntentFactory.createPendingIntent(index, index == 0, info, dayStart));
        return cell;
    }

    private String formatTemperature(float value) {
        // The degree sign is appended unless the current unit system omits it.
        String s = UnitManager.getInstance().formatValue("temperature", value, false);
        if (!UnitManager.getInstance().getCurrentSystem().omitsDegreeSign()) {
            s += "°";
        }
        return s;
    }
}

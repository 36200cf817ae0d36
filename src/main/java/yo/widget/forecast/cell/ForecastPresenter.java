/*
 * Turns the moment model, the dayData styling and the widget size into one RemoteViews tree on
 * each getRemoteViews call, and turns taps back into moment changes. The width decides how many
 * day cells fit. The height left after the header and buttons decides whether the time bar shows.
 * handleIntent passes a new moment to the panel host, onMomentChanged copies an incoming moment
 * into the model, and contentChangedSignal tells the owner to call getRemoteViews again.
 * setDayData must be called before getRemoteViews, because the header, the cells and the time bar
 * all read it.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import app.core.SystemContext;
import app.units.UnitManager;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.DateNames;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;

import yo.app.R;
import yo.host.WidgetMomentChangeEvent;
import yo.host.YoHost;
import yo.host.sensor.ForecastSelection;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;
import yo.widget.forecast.ForecastSettings;
import yo.widget.forecast.InfoPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.remote.RemoteViewsHelper;

/**
 * Builds the forecast part of a widget from its moment model: an optional header with the
 * location, the current temperature and icon, a row of day cells, the time bar of the selected day
 * (ForecastBuilder) when the widget is tall enough, and the buttons row when controls are shown.
 * Tapping a day selects it through the panel host (handleIntent); tapping the selected day or the
 * header opens the app.
 */
public class ForecastPresenter {
    /**
     * Fired when the content changed outside of the moment model, so the owner pushes new views.
     */
    public final Signal<Event> contentChangedSignal = new Signal<>();
    public boolean showTitle = true;
    public boolean showIcon = true;
    public boolean showDescription = false;

    /**
     * Used only to read pixel dimensions.
     */
    private final Context context = SystemContext.getInstance().getContext();
    private final MomentModel momentModel;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    /**
     * scheduleHourTick resets the delay on every start, so 3600000 is only the initial value.
     */
    private final Timer hourTimer = new Timer(3600000);
    /**
     * Supplies colors, alpha and the icon set for every part; it must be set before
     * getRemoteViews.
     */
    private ForecastDayData dayData;
    private PendingIntentFactory pendingIntentFactory;
    private InfoPendingIntentFactory infoPendingIntentFactory;
    private ForecastSettings settingsListener;
    private int width;
    private int height;
    private boolean showControls;
    private boolean dimmed;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Index of the highlighted day cell, where 0 is today; getRemoteViews clamps it to the cells
     * that fit.
     */
    private int selectedDay;

    /**
     * Rescheduling first keeps the next tick aligned to the hour, even when this tick came late.
     */
    private final Listener<Event> hourListener = e -> {
        scheduleHourTick();
        contentChangedSignal.dispatch(null);
    };

    public ForecastPresenter(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    /**
     * Redraws at every full local hour while started, as the time bar's "now" cell moves on.
     */
    public void start() {
        // The listener is added before the timer starts, so the first tick reaches it.
        hourTimer.getTickEvent().add(hourListener);
        scheduleHourTick();
    }

    public void release() {
        // Stopping before removing the listener means no tick arrives in between.
        hourTimer.stop();
        hourTimer.getTickEvent().remove(hourListener);
    }

    private void scheduleHourTick() {
        long now = System.currentTimeMillis();
        hourTimer.stop();
        // Fires one second after the next whole hour of epoch time. At 10:59:30, now % 3600000 is
        // 3570000, so the delay is 30000 + 1000 = 31000 ms, landing just inside the new hour.
        hourTimer.setDelay(3600000 - now % 3600000 + 1000);
        hourTimer.start();
    }

    public void setDayData(ForecastDayData dayData) {
        this.dayData = dayData;
    }

    public void setPendingIntentFactory(PendingIntentFactory factory) {
        this.pendingIntentFactory = factory;
    }

    public void setInfoPendingIntentFactory(InfoPendingIntentFactory factory) {
        this.infoPendingIntentFactory = factory;
    }

    public void setSettingsListener(ForecastSettings listener) {
        this.settingsListener = listener;
    }

    public void setShowControls(boolean value) {
        showControls = value;
    }

    public void setDimmed(boolean value) {
        dimmed = value;
    }

    /**
     * A hidden presenter (a configuration preview) gets no tap actions.
     */
    public void setVisible(boolean value) {
        visible = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setSelectedDay(int day) {
        selectedDay = day;
    }

    /**
     * Returns true when the size changed.
     */
    public boolean setSize(int widthPx, int heightPx, boolean isPortrait) {
        // An unchanged size returns false, so the caller can skip a rebuild.
        if (width == widthPx && height == heightPx) return false;
        width = widthPx;
        height = heightPx;
        return true;
    }

    /**
     * Height of the day row, the least a forecast part needs.
     */
    public int getMinHeight() {
        // getDimensionPixelSize rounds to whole px, so every size in this class is in px.
        return dimension(R.dimen.forecast_day_row_height);
    }

    /**
     * True when the day row and the time bar both fit.
     */
    public boolean hasForecastRoom() {
        // Counts only the day row and the time bar; getRemoteViews also adds the header and
        // buttons before it shows the time bar.
        return height >= getMinHeight() + dimension(R.dimen.forecast_time_bar_height);
    }

    /**
     * Follows a panel moment change of this widget's location.
     */
    public void onMomentChanged(WidgetMomentChangeEvent e) {
        // assign copies into the model's own moment. invalidateAll and then apply make the model
        // refresh from that moment before the owner redraws.
        momentModel.moment.assign(e.moment);
        momentModel.invalidateAll();
        momentModel.apply();
        contentChangedSignal.dispatch(null);
    }

    /**
     * A tap on a day cell (extra_item_id is the day) selects that day for this widget; a tap on a
     * time bar cell (extra_item_id -1) selects its "time". The panel host then tells every widget of
     * the location about the new moment.
     */
    public void handleIntent(Intent intent) {
        // -1 is both the default and the time bar's id, so an intent without this extra is handled
        // as a time bar tap.
        int item = intent.getIntExtra("extra_item_id", -1);
        int widgetId = intent.getIntExtra("appWidgetId", -1);
        String locationId = intent.getStringExtra("locationId");
        // Without a location id or a panel host the tap is dropped.
        ForecastSelection selection = YoHost.getInstance().getPanelHost();
        if (locationId == null || selection == null) return;
        Moment moment = new Moment();
        // A copy is edited, so the model's own moment is left unchanged here.
        moment.assign(momentModel.moment);
        // Day 0 is today, so it goes back to live time instead of a fixed date; later days take
        // the date extra.
        if (item > 0) {
            moment.setLocalDay(DateUtil.parseDate(intent.getStringExtra("date")));
        } else if (item == 0) {
            moment.goLive();
        } else {
            String time = intent.getStringExtra("time");
            // A time bar tap without a time does nothing.
            if (time == null) return;
            moment.setLocalTime(DateUtil.parseDateTime(time));
        }
        // Only day taps are stored per widget id; a time bar tap leaves the selected day as it
        // was.
        if (item != -1) {
            selection.putCachedValue(widgetId, item);
            selectedDay = item;
        }
        selection.setLocation(locationId, moment);
    }

    public RemoteViews getRemoteViews() {
        Location location = momentModel.location;
        LocationInfo info = location.getInfo();
        // Dimmed, disabled or hidden views get neither click intents nor time bar details.
        boolean clickable = enabled && visible && !dimmed;
        int dayRowHeight = getMinHeight();
        int headerHeight = showTitle ? dimension(R.dimen.forecast_header_height) : 0;
        int buttonsHeight = showControls ? dimension(R.dimen.forecast_buttons_height) : 0;
        // Example: a 40 px header, 80 px day row, 60 px time bar and 30 px buttons row need at
        // least 210 px of height. A 200 px widget drops only the time bar.
        boolean timeBarVisible = height >= headerHeight + dayRowHeight + dimension(R.dimen.forecast_time_bar_height) + buttonsHeight;

        ForecastContainer container = new ForecastContainer();
        container.setLayoutId(R.layout.forecast_widget_layout);
        container.setTimeBarVisible(timeBarVisible);

        int cellWidth = dimension(R.dimen.forecast_cell_width);
        ForecastWeather forecast = location.weather.forecast;
        // The cells that fit the width, capped by the forecast's days and never fewer than 1. A
        // 400 px width with 90 px cells gives 4, and a 7-day forecast keeps that at 4. A width
        // smaller than one cell still gives 1.
        int dayCount = Math.min(Math.max(1, width / cellWidth), Math.max(1, forecast.findForecastDayCount()));
        // A stored day past the last cell shown lands on the last one: day 5 with 4 cells
        // highlights day 3.
        int day = Math.min(selectedDay, dayCount - 1);
        for (int i = 0; i < dayCount; i++) {
            container.addDayCell(createDayCell(i, dayCount, i == day, clickable, info));
        }

        if (timeBarVisible) {
            TimeBarSettings settings = new TimeBarSettings();
            // There are always at least two time cells, even when the width fits fewer.
            settings.cellCount = Math.max(2, width / dimension(R.dimen.forecast_time_cell_width));
            settings.rowHeight = dimension(R.dimen.forecast_time_bar_height);
            settings.cellLayoutId = R.layout.forecast_time_cell_layout;
            ForecastBuilder builder = new ForecastBuilder(momentModel.moment, location);
            builder.setContainer(container);
            builder.setSettings(settings);
            builder.setDayData(dayData);
            builder.setDarkTheme(dayData.isRainy);
            // Time cells get their details and taps only when the widget is clickable.
            builder.setShowDetails(clickable);
            builder.setIconProvider(infoPendingIntentFactory);
            builder.build();
        }

        if (showControls) {
            ButtonsCell buttons = new ButtonsCell();
            buttons.setDecorator(settingsListener);
            buttons.setUseIcon(true);
            buttons.weatherIconRes = R.drawable.widget_rect_background;
            // The buttons take the same alpha and tint as the day cells.
            applyCellColors(buttons);
            container.setAdditionalCell(buttons);
        }

        // The header is written into the finished container views, so it has to come after
        // container.getRemoteViews.
        RemoteViews views = container.getRemoteViews();
        views.setViewVisibility(R.id.current_weather_section, showTitle ? View.VISIBLE : View.GONE);
        if (showTitle) {
            fillHeader(views, info, clickable);
        }
        return views;
    }

    private void fillHeader(RemoteViews views, LocationInfo info, boolean clickable) {
        MomentWeather weather = momentModel.location.weather.current.weather;
        // The OR makes the text fully opaque, whatever alpha bits highTemp carries.
        int textColor = dayData.highTemp | 0xff000000;
        // dayData.hasWind chooses between the two background shapes.
        views.setImageViewResource(R.id.widget_background, dayData.hasWind
                ? R.drawable.small_widget_top_rounded_background : R.drawable.widget_rect_background);
        applyBackground(views, R.id.widget_background);
        views.setTextViewText(R.id.location_name, info.formatTitle());
        views.setTextColor(R.id.location_name, textColor);
        views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
        views.setTextColor(R.id.temperature, textColor);
        views.setViewVisibility(R.id.description, showDescription ? View.VISIBLE : View.GONE);
        if (showDescription) {
            views.setTextViewText(R.id.description, WeatherUtil.formatDescription(weather));
            views.setTextColor(R.id.description, textColor);
        }
        int icon = iconPicker.pickForDayTime(weather, momentModel.isNight());
        // The icon shows only for present, unexpired weather with a pick of 0 or more; otherwise
        // it is hidden but keeps its space.
        boolean iconVisible = showIcon && weather.have && !weather.isExpired() && icon >= 0;
        views.setViewVisibility(R.id.weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
        if (iconVisible) {
            // The resource is the icon set's base id plus the picked index, so a set's icons are
            // read as consecutive resource ids.
            WidgetUtils.applyIconStyle(views, R.id.weather_icon, dayData.description,
                    WidgetUtils.getIconResource(dayData.description) + icon);
        }
        // The header tap asks the factory for item -1 with a day start of 0.
        if (clickable && infoPendingIntentFactory != null) {
            views.setOnClickPendingIntent(R.id.current_weather_section,
                    infoPendingIntentFactory.createPendingIntent(-1, true, info, 0));
        }
    }

    private DayCell createDayCell(int index, int dayCount, boolean selected, boolean clickable, LocationInfo info) {
        ForecastWeather forecast = momentModel.location.weather.forecast;
        float timeZone = info.getTimeZone();
        // Today's start plus whole days, so index 2 starts two days after today.
        long dayStart = DateUtil.startOfDay(forecast.createTodayDate()) + index * 86400000L;
        // This is then shifted by the location's time zone, since the model's forecast lookups
        // below take GMT times.
        long gmtStart = DateUtil.fromGmtOffset(dayStart, timeZone);
        // The end is one minute before the next day starts, so the range stays inside this day.
        long gmtEnd = gmtStart + 86400000L - 60000L;

        DayCell cell = new DayCell();
        cell.setLayoutId(R.layout.forecast_day_cell_layout);
        cell.setDayIndex(index);
        cell.setMaxDays(dayCount);
        cell.setHighlighted(selected);
        cell.setDayTint(0xff117eb1);
        cell.setUseIcon(true);
        cell.weatherIconRes = R.drawable.widget_rect_background;
        applyCellColors(cell);
        cell.textColor = dayData.highTemp | 0xff000000;

        // getDayOfWeek is read as 1-based here, since the list of names is indexed at its value
        // minus one.
        String dayName = DateNames.getShortDayNames().get(DateUtil.getDayOfWeek(dayStart) - 1);
        // The first cell shows the localized "Today" instead of a weekday.
        cell.setDayName(index == 0 ? LocaleManager.getString("Today") : dayName);

        TemperaturePointRange range = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(gmtStart, gmtEnd);
        // Max first, then min, e.g. "21° 12°"; the text is empty when the model has no range for
        // the day.
        cell.setTemperatureText(range == null ? "" : formatTemperature(range.max.value) + " " + formatTemperature(range.min.value));

        // The day's icon is the weather that matters most from 6:00 to the end of the day.
        List<WeatherInterval> intervals = forecast.findForecastIntervals(gmtStart + 6 * 3600000L, gmtEnd);
        // With no intervals the pick is -1, which hides the icon.
        WeatherInterval interval = intervals.isEmpty() ? null : Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals);
        int icon = interval == null ? -1 : iconPicker.pickForDayTime(interval.getWeather(), false);
        cell.setIconVisible(icon >= 0);
        cell.iconName = dayData.description;
        // The picked index is stored in iconPadding, and dayData.description chooses the icon set.
        cell.iconPadding = icon;

        // Tapping the selected day opens the app at that day; any other day is selected first.
        if (clickable && pendingIntentFactory != null) {
            cell.setClickIntent(pendingIntentFactory.createPendingIntent(index, selected, info, dayStart));
        }
        return cell;
    }

    private void applyCellColors(ForecastCell cell) {
        // tempValue and lowTemp are the cell's alpha and tint, the same pair applyBackground uses
        // for the header.
        cell.alpha = dayData.tempValue;
        cell.backgroundColor = dayData.lowTemp;
    }

    private void applyBackground(RemoteViews views, int viewId) {
        // Alpha from 0..1 is scaled to 0..255, and the tint is forced opaque.
        RemoteViewsHelper.setViewAlpha(views, viewId, (int) (dayData.tempValue * 255));
        RemoteViewsHelper.setViewColorFilter(views, viewId, dayData.lowTemp | 0xff000000);
    }

    private String formatTemperature(float value) {
        // The current unit system decides both the number and whether a degree sign follows it.
        String s = UnitManager.getInstance().formatValue("temperature", value, false);
        if (!UnitManager.getInstance().getCurrentSystem().omitsDegreeSign()) {
            s += "°";
        }
        return s;
    }

    private int dimension(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }
}

/*
 * Builds the cells of a one-day time bar for a location and adds them to a ForecastContainer.
 * Callers set the container, settings and day data before build(). build() computes the time
 * points and the current and "now" indices, then fills each cell's background, label, temperature,
 * icon and, when details are shown, a click intent. A live moment starts the bar at or near the
 * present local hour; other moments spread the cells evenly over the whole day. Filling a label
 * may move its time point to a later rain start, and the later steps read the moved time.
 */
package yo.widget.forecast.cell;

import java.util.ArrayList;
import java.util.List;

import app.core.SystemContext;
import app.units.UnitManager;

import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.TimeFormat;

import rs.lib.time.Moment;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;
import yo.widget.forecast.InfoPendingIntentFactory;
import yo.widget.forecast.tint.ColorTint;

public class ForecastBuilder {
    private final WeatherIconPicker iconPicker;
    private final SunMoonCalculator sunPosition;
    private final Moment moment;
    private final Location location;
    private ForecastContainer container;
    private ForecastDayData dayData;
    private TimeBarSettings settings;
    private List<TimePoint> timePoints;
    /**
     * Base resource id from the icon set; picked icon ids are offsets added to it.
     */
    private int iconBase;
    private boolean showDetails;
    private InfoPendingIntentFactory iconProvider;
    private boolean useTemperaturePlaceholder = false;
    private boolean darkTheme;
    /**
     * Index of the cell holding the present time for a live moment, -1 otherwise; cells before it
     * get no label, temperature or icon.
     */
    private int currentIndex;
    /**
     * Cell matching the moment's own time when the moment has no day part and is not locked, else
     * -1.
     */
    private int nowIndex;
    private long dayDataStart;
    /**
     * Holds the step for non-live moments but the hour of the first timed cell for live ones;
     * hourForCell and dayIndexForHour depend on that meaning.
     */
    private long hoursPerCell;
    private int dayCount;

    public ForecastBuilder(Moment moment, Location location) {
        this.moment = moment;
        this.location = location;

        iconPicker = new WeatherIconPicker();
        sunPosition = new SunMoonCalculator();
    }

    public void setContainer(ForecastContainer container) {
        this.container = container;
    }

    private void computeDayLayout() {
        dayCount = settings.cellCount;
        // The even step between cellCount points over 24 hours; for example, 9 cells give 24 / 8 =
        // 3 hours. A cellCount of 1 makes this divide by zero, so it must be at least 2.
        int step = 24 / (dayCount - 1);
        hoursPerCell = step;


        long nowGmt = DateUtil.nowAtGmtOffset(location.getInfo().getTimeZone());
        long localHour = DateUtil.getHour(nowGmt);
        if (moment.isLive() && localHour < 8) {
            // The first cell is "now", the following cells run from the first step hour after now up to 24:00

            float hours = DateUtil.getHoursFraction(nowGmt);

            // Before 8:00 the first timed cell is three hours ahead. For example, at 6:xx hour is
            // 9 and dayCount is (24 - 9) / 3 + 2 = 7: the now cell plus cells at 9, 12, 15, 18, 21
            // and 24.
            int hour = (int) localHour + 3;

            dayCount = (24 - hour) / 3 + 2;



            step = 3;
            if (localHour % 3 != 0) {
                // round the first hour up to the next multiple of the step
                hour = Math.round(3 * (1 - (hours / 3 - (int) (hours / 3))) + hours);
                dayCount = (24 - hour) / 3 + 2;

                if (dayCount > settings.cellCount) {
                    // When that needs more cells than the settings allow, retry with 4-hour steps.
                    // For example, hours 5.5 gives 5.5 + 4 * (1 - 0.375) = 8, so dayCount is (24 -
                    // 8) / 4 + 2 = 6.
                    hour = Math.round(hours + 4 * (1 - (hours / 4 - (int) (hours / 4))));
                    dayCount = (24 - hour) / 4 + 2;
                    step = 4;
                }
            }

            // From here hoursPerCell holds the first timed hour, not a step.
            hoursPerCell = hour;

        } else if (moment.isLive() && localHour >= 8) {
            // From 8:00 on the cells cover 8:00 to 24:00, every 2 hours or every 4 hours if there is no room

            step = 2;
            // Nine cells cover 8, 10, ... 24 in 2-hour steps; five cover 8, 12, 16, 20 and 24.
            dayCount = 9;
            if (9 > settings.cellCount) {
                step = 4;
                dayCount = 5;
            }
            // For example, at 13:xx with step 2, hoursPerCell becomes 14.
            hoursPerCell = nextMultipleOf(localHour, step);
        }

        timePoints = new ArrayList<>(dayCount);
        for (int i = 0; i < dayCount; i++) {
            TimePoint item = new TimePoint();
            // cellTimeMillis reads dayCount and hoursPerCell, so both must be final before this
            // loop.
            item.time = cellTimeMillis(i);

            timePoints.add(item);
        }


        currentIndex = -1;

        if (moment.isLive()) {
            long now = DateUtil.nowAtGmtOffset(moment.getTimeZone());

            float hoursFraction;
            int currentHour = DateUtil.getHour(now);
            int i = 0;

            if (currentHour >= 8) {
                hoursFraction = DateUtil.getHoursFraction(now);
                // For example, 13.5 with step 2 gives (13.5 - 8) / 2 = 2.75, so index 2. Before
                // 8:00 the index stays 0, the now cell. The step used is the one chosen above.
                i = (int) ((hoursFraction - 8) / step);
            }

            currentIndex = i;
        }


        nowIndex = -1;

        boolean dayNeeded = isDayNeeded();
        if (dayNeeded) {
            // Places the moment's own fractional hour on the bar.
            nowIndex = dayIndexForHour(DateUtil.getHoursFraction(dayDataStart));
        }
    }

    private void populateCell(int index, CellData view) {
        // Cells before the current one get only the background that build fills.
        boolean hidden = index < currentIndex;
        if (hidden) return;

        fillCellLabel(index, view);
        view.temperature = formatTemperature(index);

        fillCellIcon(view, index);
    }

    private boolean isNight(int index) {
        LocationInfo info = location.getInfo();
        SunMoonCalculator sunCompute = sunPosition;
        // The sun position is evaluated at the point's time; the point counts as night when the
        // elevation is below zero.
        sunCompute.setTime(this.timePoints.get(index).time);
        return sunCompute.sunPositionAt(info.getEarthPosition()).elevation < 0;
    }

    private WeatherInterval findIntervalAt(int index) {
        ForecastWeather forecast = location.weather.forecast;

        long startTime = this.timePoints.get(index).time;

        boolean lastPoint = index == dayCount - 1;
        if (lastPoint) {
            // For the last point take the hour that starts at the next local midnight
            startTime = dayDataStart;
            startTime = DateUtil.startOfDay(startTime);
            // 86400000 ms is one day, so this is the next local midnight, converted back to GMT
            // with the location's offset.
            startTime += 86400000L;
            startTime = DateUtil.fromGmtOffset(startTime, location.getInfo().getTimeZone());
        }


        WeatherInterval pickedInterval = null;
        int nextIndex = index + 1;
        // The last point looks one hour ahead. Other points end 15 minutes before the next point,
        // so the next cell's weather is not picked.
        long endTime = startTime + 60 * 60 * 1000;

        if (!lastPoint) {
            long next = this.timePoints.get(nextIndex).time;
            // end 15 minutes before the next point
            endTime =  next - 15 * 60 * 1000;
        }
        List<WeatherInterval> intervals = forecast.findForecastIntervals(startTime, endTime);
        // A null result makes the callers skip the rain label or the icon.
        if (intervals.isEmpty()) return null;

        pickedInterval = Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals);
        return pickedInterval;
    }

    public void build() {
        // dayData must be set before build, since its icon set name gives the icon base.
        this.iconBase = WidgetUtils.getIconResource(this.dayData.description);
        // Must precede computeDayLayout, which derives the cell times and nowIndex from
        // dayDataStart.
        this.dayDataStart = this.moment.getLocalTime();
        computeDayLayout();

        List<CellData> cells = new ArrayList<>(this.settings.cellCount);
        int n = dayCount;
        for (int i = 0; i < n; i++) {
            CellData cell = new CellData();
            fillCellBackground(i, cell);
            populateCell(i, cell);
            // Click intents are made only for the current and later cells, and only when
            // showDetails is on.
            if (i >= this.currentIndex && this.showDetails) {
                fillCellState(cell, i);
            }
            cells.add(cell);
            // Cells reach the container in index order.
            this.container.addTimeBarCell(cell);
        }
    }

    private boolean isDayNeeded() {
        return this.moment.getDayPart() == null && !this.moment.isLocked();
    }

    private int dayIndexForHour(float hour) {
        // 23.983334 hours is 23:59, which maps to the last cell.
        if (hour >= 23.983334F) {
            return this.dayCount - 1;
        }
        int i;
        if (!this.moment.isLive()) {
            // Non-live moments are placed proportionally; for example, 12:00 with 9 cells gives 12
            // / 24 * 8 = 4.
            return (int) (hour / 24.0F * (this.dayCount - 1));
        }
        // A time before the first timed hour, when that hour is at most 8, belongs to the now
        // cell.
        if (hour < this.hoursPerCell && this.hoursPerCell <= 8L) {
            return 0;
        }
        // The remaining hours are spread over the cells after i. For example, with hoursPerCell
        // 14, currentIndex 2, 9 points and hour 19: fraction 0.5, i 3, (8 - 3) * 0.5 = 2.5, giving
        // 3 + 2 = 5.
        float fraction = (hour - this.hoursPerCell) / (24.0F - this.hoursPerCell);
        if (hour > 8.0F) {
            i = this.currentIndex + 1;
        } else {
            i = 1;
        }
        return (int) ((this.timePoints.size() - 1 - i) * fraction) + i;
    }


    private CharSequence formatHourLabel(int index) {
        // Cells before the current one get an empty label and the current cell gets the marker;
        // the index-0 test below covers the first cell when it lies before the current one.
        if (index < this.currentIndex && index > 0) {
            return "";
        }
        if (index == this.currentIndex) {
            return "\u25CF";
        }
        if (index == 0 && index < this.currentIndex) {
            return "";
        }
        long timeLocal = DateUtil.applyGmtOffset(this.timePoints.get(index).time, this.location.getInfo().getTimeZone());

        float hour = DateUtil.getHoursFraction(timeLocal);

        // The last cell is labelled 24 although its time is 23:59.
        if (index == dayCount - 1) {
            hour = 24;
        }

        return formatHour(hour);
    }

    private long nextMultipleOf(long localHour, int value) {
        long hour = localHour;
        // Returns the first multiple of value strictly above localHour, stopping once past 24. For
        // example, 13 with 4 gives 16, and 14 with 2 gives 16, not 14.
        do {
            hour = hour + 1;
            if (hour %  value == 0) break;
        } while (hour <= 24);
        return hour;
    }

    private void fillCellState(CellData view, int index) {
        long timeCell = 0;
        // timeCell stays 0 for the current and earlier cells.
        if (index > currentIndex) {
            timeCell = DateUtil.applyGmtOffset(this.timePoints.get(index).time, this.location.getInfo().getTimeZone());
            if (index == dayCount - 1) {
                timeCell = DateUtil.addHours(timeCell, 23.983334f);
            }
        }

        // The current cell counts as now only when no nowIndex was found; otherwise only nowIndex
        // does.
        boolean now = index == this.currentIndex && this.nowIndex == -1 || index == this.nowIndex;

        if (this.iconProvider != null) {
            view.clickIntent = this.iconProvider.createPendingIntent(index, now, this.location.getInfo(), timeCell);
        }
    }

    private void fillCellBackground(int index, CellData view) {
        view.rowHeight = settings.rowHeight;
        // The now cell, when it lies after the current one, gets a fixed highlight colour and 0.8
        // alpha instead of the tint.
        boolean transparent = index > currentIndex && nowIndex == index;

        ColorTint.CellColors colors = ColorTint.adjust(this.dayData, this.darkTheme);
        view.alpha = colors.alpha;
        view.backgroundColor = colors.color;
        if (transparent) {
            view.alpha = 0.8f;
            view.backgroundColor = 0x117EB1;
        }

        int iconRes = R.drawable.widget_rect_background;
        // With hasWind set, the first and last cells use bottom-rounded backgrounds on their outer
        // side.
        if (this.dayData.hasWind && index == 0) {
            iconRes = R.drawable.widget_rect_background_left_bottom_rounded;
        } else if (this.dayData.hasWind && index == dayCount - 1) {
            iconRes = R.drawable.widget_rect_background_right_bottom_rounded;
        }
        view.backgroundRes = iconRes;

        view.setLayoutId(settings.cellLayoutId);

        view.highTemp = this.dayData.highTemp;
        view.description = this.dayData.description;
    }

    private void fillCellLabel(int index, CellData view) {
        CharSequence text = formatHourLabel(index);
        view.label = text;

        // The current, earlier and last cells keep the plain hour label.
        if (index <= currentIndex || index == dayCount - 1) {
            return;
        }

        TimePoint point = timePoints.get(index);
        long timeDefault = point.time;


        WeatherInterval interval = findIntervalAt(index);
        if (interval == null) {
            return;
        }

        MomentWeather weather = interval.getWeather();
        // Only rain or hail can move the label.
        boolean rainOrHail = weather.sky.precipitation.isRain() || weather.sky.precipitation.isHail();
        if (!rainOrHail) {
            return;
        }

        long timeRain = interval.getStart();
        boolean isRainTimeLater = timeRain > timeDefault;
        if (!isRainTimeLater) {
            return;
        }

        // Moving point.time changes what later steps read for this cell: formatTemperature,
        // isNight, fillCellIcon's interval lookup and fillCellState all use the new time. That is
        // why fillCellLabel runs first.
        point.time = timeRain;

        float hours = DateUtil.getHoursFraction(DateUtil.applyGmtOffset(timeRain, this.location.getInfo().getTimeZone()));

        text = formatHour(hours);
        view.label = text;
    }


    private int pickIconId(String conditionId, boolean day) {
        // A null condition yields -1.
        if (conditionId == null) {
            return -1;
        }

        WeatherIconPicker iconPicker = this.iconPicker;
        return iconPicker.convertForDayTime(conditionId, day);
    }

    private long cellTimeMillis(int cell) {
        LocationInfo info = this.location.getInfo();
        float timeZone = info.getTimeZone();
        // Cell times are local hours from the start of dayDataStart's day, converted to GMT. The
        // last cell is pinned to 23.99 hours so it stays inside the day.
        long day = DateUtil.startOfDay(this.dayDataStart);
        float hours = hourForCell(cell, this.dayCount);
        return DateUtil.fromGmtOffset(DateUtil.addHours(day, cell == this.dayCount - 1 ? 23.99f : hours), timeZone);
    }

    private float hourForCell(int cell, int count) {
        if (!this.moment.isLive()) {
            // For example, cell 4 of 9 gives 4 / 8 * 24 = 12.
            return cell / (float)(count - 1) * 24.0f;
        }
        long localHour = DateUtil.getHour(DateUtil.nowAtGmtOffset(this.location.getInfo().getTimeZone()));
        if (localHour >= 8) {
            // From 8:00 on, cells spread evenly over 8 to 24; for example, cell 3 of 9 is 8 + 16 *
            // 3 / 8 = 14.
            return 8.0f + (16 * (cell / (count - 1f)));
        }

        // Before 8:00, cell 1 sits at hoursPerCell and the rest spread up to 24. For example, with
        // hoursPerCell 6 and count 8: cell 1 is 6, cell 4 is 6 + 3 / 6 * 18 = 15, and cell 0 is 3.
        return this.hoursPerCell + ((cell - 1) / (count - 2.0f)) * (24 - this.hoursPerCell);

    }

    private String formatHour(float hour) {
        SystemContext context = SystemContext.getInstance();
        TimeFormat clock = context.getClock();

        // Builds a time the given hours past the local timezone offset for the clock to format.
        long time = DateUtil.addHours(DateUtil.getLocalTimezoneOffset(), hour);

        String result = clock.formatTime(time, false, true);
        if (clock.is24Hour()) {
            // A 24-hour clock shows the end of the day as 24:00.
            if (hour == 24.0f) {
                result = "24:00";
            }
        } else {
            long localHour = DateUtil.getHour(time);
            // A 12-hour clock rebuilds a label whose hour reads 0 from the hour number and the
            // AM/PM marker.
            if (DateUtil.getHour(time) == 0) {
                result = clock.formatHourNumber(time);
                if (localHour < 12) {
                    result += " " + clock.formatAmPm(time);
                } else {
                    result += ":00";
                }
            }
        }
        return result;
    }

    private void fillCellIcon(CellData view, int index) {
        boolean isCurrent = index == this.currentIndex;
        if (index < this.currentIndex) {
            return;
        }

        boolean night = isNight(index);
        String iconId;




        // The current cell of a live moment uses the current observation instead of a forecast
        // interval.
        if (this.moment.isLive() && isCurrent) {
            iconId = iconPicker.pickWeatherId(this.location.weather.current.weather);
        } else {
            WeatherInterval interval = findIntervalAt(index);
            if (interval == null) {
                return;
            }

            MomentWeather weather = interval.getWeather();

            iconId = this.iconPicker.pickWeatherId(weather);
        }

        if (iconId == null) {
            return;
        }

        // The final icon is iconBase plus the id picked for the night flag.
        int iconIdInt = pickIconId(iconId, night);
        view.iconRes = iconBase + iconIdInt;
    }


    public void setSettings(TimeBarSettings value) {
        this.settings = value;
    }

    private String formatTemperature(int index) {
        float result = Float.NaN;
        // The current cell of a live moment shows the observed temperature, unless that reading
        // has expired.
        if (this.moment.isLive() && index == currentIndex) {
            MomentWeather w =  this.location.weather.current.weather;
            float value = w.temperature.getValue();
            if (!w.isExpired()) result = value;
        } else if (!this.moment.isLive() || index >= currentIndex) {
            // Reads the forecast at the point's time, which fillCellLabel may have moved to a rain
            // start.
            result = this.location.weather.forecast.findTemperatureForGmt(this.timePoints.get(index).time);
        }

        // No value leaves the cell's temperature null.
        if (Float.isNaN(result)) return null;

        if (this.useTemperaturePlaceholder) {
            // The placeholder replaces any real value when enabled.
            return "+25";
        }
        return formatTemperatureValue(result);
    }

    public void setDayData(ForecastDayData data) {
        this.dayData = data;
    }

    public void setShowDetails(boolean value) {
        this.showDetails = value;
    }

    public void setIconProvider(InfoPendingIntentFactory value) {
        this.iconProvider = value;
    }

    private String formatTemperatureValue(float value) {
        String str = UnitManager.getInstance().formatValue("temperature", value, false);
        // The degree sign is appended unless the current unit system omits it.
        if (!UnitManager.getInstance().getCurrentSystem().omitsDegreeSign()) {
            str += "°";
        }
        return str;
    }
    public void setDarkTheme(boolean value) {
        this.darkTheme = value;
    }
}

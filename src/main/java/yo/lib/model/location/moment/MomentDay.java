/*
 * Derives per-day facts for the host model's current moment: the local date and weekday, a
 * temperature range built from forecast intervals and current weather, a season id, sun and moon
 * rise/set calculators, and moon phase. Most values are computed lazily on first read and cached.
 * validate(), reached through apply(), clears every cache and takes a new date from the host's
 * moment, firing onChange only when the day itself differs. invalidate() marks the day stale and
 * asks the host to schedule validation with the day flag set. While enabled, location changes and
 * date changes from a DateChangeMonitor both lead to invalidate().
 */
package yo.lib.model.location.moment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.astro.RiseSetCalculator;
import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.astro.TwilightState;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.text.TextUtil;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.Moment;
import rs.lib.time.TimePoint;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.climate.SeasonMapItem;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

public class MomentDay {
    private static final String DEFAULT_SEASON_ID = SeasonMap.SEASON_SUMMER;
    public Signal<Event> onChange;
    /**
     * Local-day timestamp taken from the host's moment; zero means no date yet, and dispose()
     * resets it to zero.
     */
    private long myDate;
    private boolean myIsDisposed;
    private MomentModel myHost;
    private RiseSetCalculator myMoonRiseSetTime;
    private double myMoonPhase;
    private boolean myIsMoonGrowing = false;
    private RiseSetCalculator mySunRiseSetTime;
    private TemperaturePointRange myTemperatureRange = null;
    /**
     * Kept apart from the range itself so that a null result is also cached until validate()
     * clears the flag.
     */
    private boolean myIsTemperatureRangeValid = false;
    /**
     * When non-null, getSeasonId() returns this instead of the computed season.
     */
    private String myDebugSeasonId;
    private boolean myIsEnabled;
    private String mySeasonId = null;
    private DateChangeMonitor myDateChangeMonitor;
    private int myWeekDay;
    /**
     * False after invalidate() and true after apply(); it stops repeated invalidate() calls from
     * re-notifying the host.
     */
    private boolean myIsValid = false;
    private RiseSetCalculator mySunHumanDarkTime;

    public MomentDay(MomentModel host) {
        myIsDisposed = false;
        myIsEnabled = false;
        myIsValid = false;
        onChange = new Signal<Event>();
        myHost = host;
    }

    public void apply() {
        // apply() only does work after invalidate(), so repeated calls from the host's validation
        // pass are cheap.
        if (myIsValid) return;
        validate();
        // Set even when validate() returned early because location info was missing, so recovery
        // needs a later invalidate().
        myIsValid = true;
    }

    public void dispose() {
        myIsDisposed = true;
        setEnabled(false);
        if (myDateChangeMonitor == null) return;
        myDateChangeMonitor.dispose();
        myDateChangeMonitor = null;
        // myDate is cleared only when a monitor exists, which means setEnabled() has been called
        // at least once.
        myDate = 0;
    }

    /**
     * Collects the temperatures over [gmtStart, gmtEnd] into one range. The two edges are
     * interpolated inside their forecast intervals. The start of every interval after the first
     * edge's interval, up to and including the last edge's interval, is added as well. It returns
     * null when neither edge falls inside the forecast, or when no point gave a min and max.
     */
    public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(long gmtStart, long gmtEnd) {
        TemperaturePointRange tpr = new TemperaturePointRange(null, null);

        ForecastWeather forecast = this.getLocation().weather.forecast;
        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        int firstIndex = forecast.findForecastPointIndexForGmt(gmtStart);
        int lastIndex = forecast.findForecastPointIndexForGmt(gmtEnd);

        if (firstIndex == -1 && lastIndex == -1) return null;

        // Example: if gmtStart falls in interval 2 and gmtEnd in interval 5, the range gets
        // interpolated values at gmtStart and gmtEnd, plus the start temperatures of intervals 3,
        // 4 and 5.
        int i0 = 0;

        if (firstIndex != -1) {
            // first edge point
            WeatherInterval weatherInterval = intervals.get(firstIndex);
            float t1 = this.findForecastTemperatureAt(gmtStart, weatherInterval);
            tpr.expand2(gmtStart, t1);
            i0 = firstIndex + 1;
            // The start edge lies in the final interval, so no later interval starts remain to
            // add.
            if (i0 == intervals.size()) {
                return tpr;
            }
        }

        int i1;
        // The end lies beyond the forecast, so every interval after the start edge is included.
        if (lastIndex == -1) {
            i1 = intervals.size() - 1;
        }
        else {
            // last edge point
            WeatherInterval weatherInterval = intervals.get(lastIndex);
            float t2 = this.findForecastTemperatureAt(gmtEnd, weatherInterval);
            tpr.expand2(gmtEnd, t2);
            i1 = lastIndex;
        }

        // middle points
        for (int i = i0; i <= i1; i++) {
            WeatherInterval weatherInterval = intervals.get(i);
            float t1 = weatherInterval.getWeather().temperature.getValue();
            tpr.expand2(weatherInterval.getStart(), t1);
        }

        // A range with points whose temperatures are NaN can still lack a min or max, and this is
        // reported instead of being returned.
        if (tpr.min == null || tpr.max == null) {
            StringBuilder b = new StringBuilder();
            b.append("range.min or range.max is null, range=");
            b.append(tpr);
            DebugLog.failWithStack(b.toString());
            return null;
        }

        return tpr;
    }

    public long getDate() {
        return myDate;
    }

    public double getMoonPhase() {
        // NaN marks a phase not yet computed since validate(); it stays NaN if location info is
        // missing.
        if (Double.isNaN(myMoonPhase)) updateMoonPhase();
        return myMoonPhase;
    }

    public RiseSetCalculator getMoonRiseSetTime() {
        // Returns null without caching while location info is absent, so a later call can still
        // build the calculator.
        LocationInfo info = getLocation().getInfo();
        if (info == null) return null;
        // Cached until validate(). As with the sun calculators, myDate is converted to the GMT
        // instant.
        if (myMoonRiseSetTime == null) {
            long gmt = DateUtil.fromGmtOffset(myDate, info.getTimeZone());
            myMoonRiseSetTime = new RiseSetCalculator(info.getEarthPosition(), gmt, info.getTimeZone(), "moonRiseSet");
        }
        return myMoonRiseSetTime;
    }

    public String getSeasonId() {
        // The debug override is checked before the cache and is never cached itself.
        String seasonId = myDebugSeasonId;
        if (seasonId != null) return seasonId;
        if (mySeasonId == null) {
            // The season depends on the date, so asking before any date is set is treated as a
            // programming error.
            if (DateUtil.isZero(myDate)) {
                ErrorLogger.setValue("isEnabled", myIsEnabled);
                ErrorLogger.setValue("isDisposed", myIsDisposed);
                throw new IllegalStateException("myDate is NaN");
            }
            mySeasonId = findSeasonId(myDate);
        }
        return mySeasonId;
    }

    public RiseSetCalculator getSunHumanDarkTime() {
        LocationInfo info = getLocation().getInfo();
        if (info == null) return null;

        // Built like the sunrise calculator from the same GMT instant, differing only by the
        // "humanDark" label; validate() clears it.
        if (mySunHumanDarkTime == null) {
            float timeZone = info.getTimeZone();
            long gmt = DateUtil.fromGmtOffset(myDate, timeZone);
            mySunHumanDarkTime = new RiseSetCalculator(info.getEarthPosition(), gmt, info.getTimeZone(), "humanDark");
        }

        return mySunHumanDarkTime;
    }

    public RiseSetCalculator getSunRiseSetTime() {
        LocationInfo info = getLocation().getInfo();
        if (info == null) return null;

        if (mySunRiseSetTime == null) {
            // Reads the time zone again through getLocation(); it is the same info checked just
            // above.
            float timeZone = getLocation().getInfo().getTimeZone();
            long gmt = DateUtil.fromGmtOffset(myDate, timeZone);
            mySunRiseSetTime = new RiseSetCalculator(info.getEarthPosition(), gmt, info.getTimeZone(), "sunRiseSet");
        }

        return mySunRiseSetTime;
    }

    public TemperaturePointRange getTemperatureRange() {
        // The flag is set before computing, so findTemperatureRange() runs at most once per
        // validation even when it returns null or throws.
        if (!myIsTemperatureRangeValid) {
            myIsTemperatureRangeValid = true;
            myTemperatureRange = this.findTemperatureRange(myDate);
        }
        return myTemperatureRange;
    }

    public int getWeekDay() {
        return myWeekDay;
    }

    public void invalidate() {
        if (!myIsValid) return;
        myIsValid = false;
        // The host's moment is invalidated too, and requestDelta() both flags the day change and
        // schedules the host's validation pass.
        myHost.moment.invalidate();
        myHost.requestDelta().day = true;
    }

    public boolean isMoonGrowing() {
        if (Double.isNaN(myMoonPhase)) updateMoonPhase();
        return myIsMoonGrowing;
    }

    public boolean isNotableDate(int notableDateId) {
        return myHost.location.getInfo().isNotableDate(myDate, notableDateId);
    }

    public boolean isWeekend() {
        // Treats day values 0 and 6 as the weekend, matching the numbering DateUtil.getDayOfWeek()
        // gives myWeekDay.
        return myWeekDay == 6 || myWeekDay == 0;
    }

    public void setDebugSeasonId(String value) {
        // The comparison is by reference; any change invalidates so the next apply() clears the
        // cached season.
        if (myDebugSeasonId == value) return;
        myDebugSeasonId = value;
        invalidate();
    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) return;
        myIsEnabled = value;

        // The monitor and the initial date are created on the first call whether enabling or
        // disabling, and they are kept until dispose().
        if (myDateChangeMonitor == null) {
            myDateChangeMonitor = new DateChangeMonitor(myHost.moment);
            myDate = myHost.moment.getDate();
        }

        // Disabling only detaches the listeners; the cached values and myDate stay as they are.
        if (!value) {
            myHost.location.onChange.removeListener(onLocationChange);
            myDateChangeMonitor.dateChangeSignal.removeListener(onDateChange);
            return;
        }

        myHost.location.onChange.add(onLocationChange);
        myDateChangeMonitor.dateChangeSignal.add(onDateChange);
    }

    private Location getLocation() {
        return myHost.location;
    }

    private Moment getMoment() {
        return myHost.moment;
    }

    /**
     * Returns the current snow level only when gmt falls on the same day as "now" in the first
     * Java zone whose raw offset matches. The hour offset is converted to milliseconds for
     * getAvailableIDs. Otherwise returns NaN.
     */
    private float findDateSnowLevel(long gmt) {
        // The location's offset is in hours; NaN leaves "now" in the JVM's default zone.
        float timeZone = this.getLocation().getInfo().getTimeZone();
        Calendar now = Calendar.getInstance();
        if (!Float.isNaN(timeZone)) {
            String[] timeZones = TimeZone.getAvailableIDs((int) (timeZone * 3600000L));
            if (timeZones != null && timeZones.length > 0) {
                now.setTimeZone(TimeZone.getTimeZone(timeZones[0]));
            }
        }
        // Adding the zone offset gives "now" as local wall-clock milliseconds, so its start of day
        // can be compared with the local date passed in.
        long nowGmt = now.getTimeInMillis() + now.getTimeZone().getOffset(now.getTimeInMillis());
        CurrentWeather currentWeather = this.getLocation().weather.current;
        if (currentWeather.have()) {
            // Current weather only describes today, so its snow level is used only when the two
            // local days match.
            if (DateUtil.startOfDayFor(nowGmt) == DateUtil.startOfDayFor(gmt)) {
                return currentWeather.weather.sky.precipitation.snow.level;
            }
        }
        return Float.NaN;
    }

    private float findForecastTemperatureAt(long gmt, WeatherInterval from) {
        // Linear interpolation between the start of this interval and the start of the next.
        // Example: intervals starting at 00:00 (3°) and 03:00 (9°) give amount 1/3 at 01:00, and
        // so 5°.
        if (from == null) return Float.NaN;
        WeatherInterval to = from.next;
        if (to == null) return from.getWeather().temperature.getValue();
        long gmtStart = from.getStart();
        long gmtEnd = to.getStart();

        float amount = (float)(gmt - gmtStart) / (gmtEnd - gmtStart);
        // A time outside the interval is logged and clamped to the nearer end rather than
        // extrapolated.
        if (amount < 0) {
            ErrorLogger.logException(new IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"));
            amount = 0;
        }
        else if (amount > 1) {
            ErrorLogger.logException(new IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"));
            amount = 1;
        }
        return interpolateNumber(from.getWeather().temperature, to.getWeather().temperature, amount);
    }

    /**
     * Decides the season in priority order: the location's own season id, then snow on the ground,
     * then correction of a winter base season on warm or snowless days, then cold temperatures
     * with falling snow, and finally the season map entry for the date.
     */
    private String findSeasonId(long date) {
        Location location = myHost.location;
        // Read before the info check, so the range cache is filled even when the default season is
        // returned.
        TemperaturePointRange temperatureRange = this.getTemperatureRange();

        LocationInfo info = location.getInfo();
        if (info == null) return DEFAULT_SEASON_ID;

        String seasonId = location.getSeasonId();
        if (seasonId != null) return seasonId;

        SeasonMap seasonMap = info.getSeasonMap();
        List<SeasonMapItem> seq = seasonMap.getSequence();
        if (seq.size() == 0) {
            DebugLog.logThrowable(new RuntimeException("seq.size()=0, seasonMap=" + seasonMap));
            return SeasonMap.SEASON_SUMMER;
        }

        int seasonIndex = seasonMap.findSeasonIndex(date);
        SeasonMapItem seasonItem = seq.get(seasonIndex);
        String baseSeasonId = seasonItem.seasonId;
        float snow = this.findDateSnowLevel(date);
        // A NaN snow level, meaning no current data for this day, fails both this test and the
        // snow == 0 test below.
        if (snow > 0) {
            return SeasonMap.SEASON_WINTER;
        }

        // A calendar winter is overridden when current weather shows no snow or the day's maximum
        // reaches 5°. In that case the closest season by date is taken, and "naked" is used if
        // that one is winter as well.
        if (SeasonMap.SEASON_WINTER.equals(baseSeasonId) && (snow == 0 || temperatureRange != null && temperatureRange.max.value >= 5)) {
            seasonItem = seasonMap.findClosestSeasonToDate(seasonIndex, date);
            String id = seasonItem.seasonId;
            if (SeasonMap.SEASON_WINTER.equals(id)) {
                return SeasonMap.SEASON_NAKED;
            }
            return seasonItem.seasonId;
        }

        if (temperatureRange != null) {
            float max = temperatureRange.max.value;
            // Example: a spring day with a maximum of -6° becomes winter. A maximum of -3°, or a
            // minimum of -6°, becomes winter only if snow is falling that day.
            if (max <= -5) {
                return SeasonMap.SEASON_WINTER;
            }

            if (max <= -2 || temperatureRange.min.value < -5) {
                if (this.findSkySnow()) {
                    return SeasonMap.SEASON_WINTER;
                }
            }
        }

        return baseSeasonId;
    }

    private boolean findSkySnow() {
        float timeZone = this.getLocation().getInfo().getTimeZone();

        ForecastWeather forecast = this.getLocation().weather.forecast;

        // For today, snow in current weather is enough without checking the forecast.
        if (DateUtil.diffDays(DateUtil.nowAtGmtOffset(timeZone), myDate) == 0) {
            CurrentWeather currentWeather = this.getLocation().weather.current;
            if (currentWeather.have() && currentWeather.weather.sky.precipitation.isSnow()) {
                return true;
            }
        }

        long gmtDateStart = DateUtil.fromGmtOffset(myDate, timeZone);
        // Covers one local day in GMT, from local midnight to the next midnight.
        long gmtDateEnd = gmtDateStart + 86400000L;
        int indexStart = forecast.findForecastPointIndexForGmt(gmtDateStart);
        int indexEnd = forecast.findForecastPointIndexForGmt(gmtDateEnd);
        // If either end of the day is outside the forecast, the day is not checked for snow at
        // all.
        if (indexStart == -1 || indexEnd == -1) return false;

        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        if (intervals == null) return false;
        // The end index is exclusive, so the interval holding the next midnight is not checked.
        for (int i = indexStart; i < indexEnd; i++) {
            WeatherInterval interval = intervals.get(i);
            if (interval.getWeather().sky.precipitation.isSnow()) return true;
        }

        return false;
    }

    private TemperaturePointRange findTemperatureRange(long date) {
        // Zero is the unset date; callers read this through getTemperatureRange().
        if (date == 0) throw new IllegalStateException("date is NaN");
        Location location = this.getLocation();
        if (location == null) {
            DebugLog.logSevere("MomentDay.findForecastTemperatureRange(), getLocation() is null, skipped");
            return null;
        }

        if (this.getLocation().getInfo() == null) {
            StringBuilder b = new StringBuilder();
            b.append("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped");
            b.append(", id=");
            b.append(this.getLocation().getResolvedId());
            DebugLog.logSevere(b.toString());
            return null;
        }

        float timeZone = this.getLocation().getInfo().getTimeZone();
        long gmtNow = DateUtil.now();
        long gmtStart;
        ForecastWeather forecast = this.getLocation().weather.forecast;
        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        if (intervals == null) {
            StringBuilder message = new StringBuilder();
            message.append("MomentDay.findTemperatureRange(), date=");
            message.append(date);
            message.append(", locationId=");
            message.append(this.getLocation().getResolvedId());
            DebugLog.failWithStack(message.toString());
            return null;
        }
        // For today, forecast points that are already past are skipped. Reading starts at the
        // interval after the one containing the present instant.
        boolean today = DateUtil.diffDays(DateUtil.nowAtGmtOffset(timeZone), date) == 0;
        if (today && intervals.size() != 0) {
            int indexStart = forecast.findForecastPointIndexForGmt(gmtNow) + 1;
            // This happens when now falls in the last forecast interval, so no future forecast
            // point is left.
            if (indexStart >= intervals.size()) {
                StringBuilder message = new StringBuilder();
                message.append("indexStart is out of bounds, indexStart=");
                message.append(indexStart);
                message.append(", forecastIntervals.size()=");
                message.append(intervals.size());
                message.append(", gmtNow=");
                message.append(gmtNow);
                DebugLog.logSevere(message.toString());
                return null;
            }
            WeatherInterval weatherInterval = intervals.get(indexStart);
            gmtStart = weatherInterval.getStart();
        }
        else {
            // Other days start at local midnight converted to GMT.
            gmtStart = DateUtil.fromGmtOffset(DateUtil.addHours(date, 0), timeZone);
        }

        TemperaturePointRange range = null;

        // forecast is used only when its start in local time is not past the end of the day
        if ((gmtStart + (long)(timeZone * 3.6E06F)) <= date + 86400000L) {
            // 23.983333 hours is 23:59, so the range ends within the same local day.
            long gmtEnd = DateUtil.fromGmtOffset(DateUtil.addHours(date, 23.983333f), timeZone);
            range = this.findForecastTemperatureRangeGmtForGmtRange(gmtStart, gmtEnd);
            // The range's points are moved from GMT to local time to match date and the
            // current-weather point added below.
            if (range != null) range.toLocalTime(timeZone);
        }

        CurrentWeather currentWeather = this.getLocation().weather.current;
        if (currentWeather.have()) {

            long gmtCurrent = currentWeather.weather.updateTime.value;
            if (DateUtil.isZero(gmtCurrent)) throw new IllegalStateException("currentWeatherGmt is NaN");
            gmtCurrent = DateUtil.applyGmtOffset(gmtCurrent, timeZone);
            // Current weather is added only when its update time, in local time, falls on this
            // day.
            long diff = DateUtil.diffDays(gmtCurrent, date);

            if (diff == 0) {
                float ct = currentWeather.weather.temperature.getValue();
                if (range == null) {
                    TimePoint tp = new TimePoint(gmtCurrent, ct);
                    // Without forecast data the current temperature alone forms a one-point range,
                    // with min equal to max.
                    range = new TemperaturePointRange(tp, tp);
                }
                else {
                    range.expand2(gmtCurrent, ct);
                }
            }
        }
        return range;
    }

    private float interpolateNumber(YoNumber a, YoNumber b, float value) {
        float aNumber = a.getValue();
        float bNumber = b.getValue();
        // NaN from either end propagates instead of giving a part-valid result.
        if (Float.isNaN(aNumber) || Float.isNaN(bNumber)) return Float.NaN;
        return aNumber + (bNumber - aNumber) * value;
    }

    private void updateMoonPhase() {
        LocationInfo info = this.getLocation().getInfo();
        if (info == null) return;

        // The phase is sampled once per day, at local midnight converted to GMT, so it does not
        // change during the day.
        long gmt = DateUtil.startOfDayFor(myDate);
        gmt = DateUtil.fromGmtOffset(gmt, info.getTimeZone());
        SunMoonCalculator stateComputer = this.getLocation().getSunMoonStateComputer();
        stateComputer.setTime(gmt);
        TwilightState state = stateComputer.compute(info.getEarthPosition());
        myMoonPhase = state.illuminatedFraction;
        // The growing flag is taken from the computed state's visible field.
        myIsMoonGrowing = state.visible;
    }

    private final Listener<Event> onLocationChange = event -> invalidate();

    private final Listener<Event> onDateChange = event -> invalidate();

    private void validate() {
        // Every cached value is cleared first, so getters recompute against the current date and
        // location after this call.
        myIsTemperatureRangeValid = false;
        mySeasonId = null;
        mySunRiseSetTime = null;
        mySunHumanDarkTime = null;
        myMoonRiseSetTime = null;
        myMoonPhase = Double.NaN;
        boolean dateChanged = false;

        LocationInfo info = getLocation().getInfo();
        // Without location info the caches stay cleared and the date is left unchanged.
        if (info == null) return;

        long date = getMoment().getDate();
        // myDate moves only when the calendar day differs; a new time on the same day keeps the
        // old value and sends no event.
        if (DateUtil.diffDays(myDate, date) != 0) {
            myDate = date;
            dateChanged = true;
        }

        if (date == 0) {
            ErrorLogger.setValue("moment", "" + getMoment());
            ErrorLogger.logException(new IllegalStateException("date is NaN"));
        }
        else {
            myWeekDay = DateUtil.getDayOfWeek(date);
        }

        // onChange fires only for a new day, not on every validation.
        if (!dateChanged) return;
        onChange.dispatch(null);
    }

    @Override
    public String toString() {
        // Calling the getters fills their caches. getSeasonId() throws when no date is set.
        StringBuilder b = new StringBuilder();
        b.append("temperature range  ");
        b.append(getTemperatureRange());
        b.append("\nseasonId=");
        b.append(getSeasonId());
        if (getSunRiseSetTime() != null) {
            b.append("\nSun...\n");
            b.append(TextUtil.INSTANCE.indent(getSunRiseSetTime().toString()));
        }
        if (getMoonRiseSetTime() != null) {
            b.append("\nMoon...\n");
            b.append(TextUtil.INSTANCE.indent(getMoonRiseSetTime().toString()));
        }
        return b.toString();
    }
}

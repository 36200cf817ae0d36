/*
 * Helpers for times kept as long milliseconds, with 0 standing for "no value": the current time,
 * splitting a time into calendar fields, day and hour arithmetic, GMT offsets, and parsing or
 * formatting through DateFormat2. Field getters and parsers borrow the calling thread's controller
 * calendar, or a Platform calendar, and set its time on every call, so that one calendar's state
 * is overwritten from call to call. now() honours a fixed time when one is set and otherwise adds
 * the configured offset in minutes. Most getters throw on 0, while the formatters return null and
 * the fraction helpers return NaN.
 */
package rs.lib.mp.time;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.Log2;
import rs.lib.mp.Platform;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public final class DateUtil {
	/**
	 * Dispatched with a null event each time setFixedTime runs, even when the value is unchanged.
	 */
	public static Signal<Event> changeSignal;
	/**
	 * 0 means "use the system clock"; any other value is returned by now() as it is.
	 */
	private static long fixedTime;
	private static boolean ignoreTimezone;
	/**
	 * Minutes added to the system time in now().
	 */
	private static int timezoneOffset = 0;
	public static final DateUtil INSTANCE;

	/**
	 * Shared mutable calendar: each caller sets its time first, so a value read from it is valid
	 * only until the next helper call.
	 */
	private final NativeCalendar getCalendar() {
		NativeCalendar calendar = null;
		Controller c = Platform.currentController();
		if(c != null) {
			NativeCalendar controllerCalendar = c.getCalendar();
			calendar = controllerCalendar != null?controllerCalendar:Platform.calendar();
		} else {
			calendar = Platform.calendar();
		}

		return calendar;
	}

	public static final long now() {
		// With offset 180 minutes, now() is the system time plus 10,800,000 ms; a fixed time gets
		// no offset added.
		return fixedTime == 0L?Platform.systemTime() + getTimezoneOffset() * 60000L:fixedTime;
	}

	public static final void setFixedTime(long value) {
		fixedTime = value;
		changeSignal.dispatch((Event)null);
	}

	public static final String formatDate(long ldate) {
		if(ldate == 0L) {
			return null;
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return DateFormat2.INSTANCE.formatDate(c);
	}

	public static final String formatDateTime(long ldate) {
		if(ldate == 0L) {
			return null;
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return DateFormat2.INSTANCE.formatDateTime(c);
	}

	public static final String formatTime(long ldate) {
		if(ldate == 0L) {
			return null;
		}
		// Each part makes its own calendar call; 0 returns null before any of them.
		return NumberPadder.pad(getHour(ldate)) + ":" + NumberPadder.pad(getMinute(ldate)) + ":" + NumberPadder.pad(getSecond(ldate));
	}

	public static final long getLocalTimezoneOffset() {
		NativeCalendar tzCalendar = INSTANCE.getTzCalendar();
		// Adds the ZONE_OFFSET and DST_OFFSET fields of the UTC calendar in ms and turns them into
		// hours, so a sum of 3,600,000 gives 1.0 and the result is now() plus one hour, a
		// timestamp rather than an offset.
		return nowAtGmtOffset((long)(tzCalendar.getValue(15) + tzCalendar.getValue(16)) / 1000.0F / 60.0F / 60.0F);
	}

	public static final int getTimezoneOffset() {
		// ignoreTimezone forces the offset to 0 without changing the stored value.
		return ignoreTimezone?0:timezoneOffset;
	}

	public static final void setTimezoneOffset(int value) {
		if(timezoneOffset == value) {
			return;
		}
		timezoneOffset = value;
	}

	public static final long dayNumber(long ldate) {
		// The long division truncates before floor is applied, so negative times round toward
		// zero: -1 ms gives day 0 here, while getDayNumber gives -1.
		return ldate != 0L?(long)Math.floor((double)(ldate / 86400000L)):0L;
	}

	public static final long startOfDay(long l) {
		if(l == 0L) {
			return l;
		}
		// Same truncating division as dayNumber; 90,000,000 ms becomes day 1, so the result is
		// 86,400,000.
		double days = Math.floor((double)(l / 86400000L));
		double dayLength = (double)86400000L;
		long result = (long)(days * dayLength);
		// Any time in the first day after the epoch lands on 0, the "no value" marker, hence the
		// warning.
		if(result == 0L) {
			Log2.warn("l is 0");
		}

		return result;
	}

	public static final long startOfDayFor(long date) {
		return date != 0L?startOfDay(date):date;
	}

	public static final int getYear(long ldate) {
		// 0 is the "no value" marker, so every calendar getter refuses it.
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return c.getValue(1);
	}

	public static final int getMonth(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return c.getValue(2);
	}

	public static final int getDayOfMonth(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return c.getValue(5);
	}

	public static final int getDayOfWeek(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		// Calendar.DAY_OF_WEEK, which counts Sunday as 1.
		return c.getValue(7);
	}

	public static final int getHour(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return c.getValue(11);
	}

	public static final float getHoursFraction(long ldate) {
		if(ldate == 0L) {
			// Zero input returns Float.NaN.
			return Float.NaN;
		}
		// Drops milliseconds, then takes the rest within the day: 5,400,999 ms gives 5,400,000 and
		// so 1.5 hours.
		return (float)(ldate / 1000L * 1000L % 86400000L) / 3600000L;
	}

	public static final long hourNumber(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		return (long)Math.floor((double)(ldate / 3600000L));
	}

	public static final int getMinute(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return c.getValue(12);
	}

	public static final float getMinutesFraction(long ldate) {
		if(ldate == 0L) {
			return Float.NaN;
		}
		// Milliseconds are dropped first: 90,500 ms gives 90,000 within the hour and so 1.5
		// minutes.
		return (float)(ldate / 1000L * 1000L % 3600000L) / 60000L;
	}

	public static final long minuteNumber(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		return (long)Math.floor((double)(ldate / 60000L));
	}

	public static final int getSecond(long ldate) {
		if(!(ldate != 0L)) {
			throw new IllegalStateException("ldate is NaN".toString());
		}
		NativeCalendar c = INSTANCE.getCalendar();
		c.setTimeInMillis(ldate);
		return c.getValue(13);
	}

	public static final float getSecondsFraction(long ldate) {
		if(ldate == 0L) {
			return Float.NaN;
		}
		// Keeps milliseconds, unlike the other fraction helpers: 61,250 ms gives 1,250 within the
		// minute and so 1.25 seconds.
		return ldate % 3600000L % 60000L / 1000.0F;
	}

	public static final long toDays(long ms) {
		return ms != 0L?ms / 86400000L:0L;
	}

	public static final long toMinutes(long ms) {
		// Rounds down to a whole minute: 125,000 ms becomes 120,000.
		return ms != 0L?minuteNumber(ms) * 60000L:ms;
	}

	public static final long startOfDayPlusHours(long date, float hours) {
		if(!(date != 0L)) {
			throw new IllegalStateException("date is NaN".toString());
		}
		// Replaces the time of day rather than adding to it: any time on a day plus 6.5 hours
		// gives that day's start plus 23,400,000 ms.
		return startOfDayFor(date) + (long)(3600000L * hours);
	}

	/**
	 * Returns -1, 0 or 1 from calendar fields: without the year, 5 March 2020 against 7 March 2021
	 * gives -1 from the day.
	 */
	public static final int compareDates(long a, long b, boolean withYear) {
		if(a != 0L && b != 0L) {
			if(withYear) {
				int yearResult = compareInts(getYear(a), getYear(b));
				if(yearResult != 0) {
					return yearResult;
				}
			}

			int monthResult = compareInts(getMonth(a), getMonth(b));
			if(monthResult != 0) {
				return monthResult;
			}
			int dayResult = compareInts(getDayOfMonth(a), getDayOfMonth(b));
			return dayResult != 0?dayResult:0;
		} else {
			// When either side is 0, the result is 0 only if both are 0, otherwise 1 in either
			// order.
			return a != b?1:0;
		}
	}

	private static final int compareInts(int a, int b) {
		return a < b?-1:(a > b?1:0);
	}

	public static final boolean isZero(long ls) {
		return ls == 0L;
	}

	public static final long nowAtGmtOffset(float gmt) {
		return applyGmtOffset(now(), gmt);
	}

	public static final long applyGmtOffset(long time, float gmt) {
		if(!(time != 0L)) {
			throw new IllegalStateException("gmt is NaN".toString());
		}
		// A NaN offset means the UTC calendar's ZONE_OFFSET plus DST_OFFSET in ms; otherwise hours
		// are scaled, so 5.5 adds 19,800,000.
		if(Float.isNaN(gmt)) {
			NativeCalendar tzCalendar = INSTANCE.getTzCalendar();
			return time + (long)(tzCalendar.getValue(15) + tzCalendar.getValue(16));
		}
		long result = time + (long)(gmt * 3600000L);
		// A result under one day after the epoch is logged as suspicious but still returned.
		if(result < 86400000L) {
			Log2.warn("time < day");
		}

		return result;
	}

	public static final long fromGmtOffset(long localTime, float gmt) {
		if(!(localTime != 0L)) {
			throw new IllegalStateException("localTime is NaN".toString());
		}
		long offset;
		if(Float.isNaN(gmt)) {
			NativeCalendar tzCalendar = INSTANCE.getTzCalendar();
			offset = (long)(tzCalendar.getValue(15) + tzCalendar.getValue(16));
		} else {
			offset = (long)(gmt * 3600000L);
		}

		// Undoes applyGmtOffset for the same gmt: for 5.5, localTime minus 19,800,000 ms.
		return localTime - offset;
	}

	public static final String toDisplayString(long ldate) {
		return formatDateTime(ldate);
	}

	public static final long diffDays(long days1, long days2) {
		// Compares whole day numbers, not elapsed time: 23:00 on day 10 against 01:00 on day 11
		// gives -1.
		return dayNumber(days1) - dayNumber(days2);
	}

	public static final long parseDateTime(String input) {
		// A null or empty input returns 0 instead of reaching DateFormat2's empty-string check;
		// text that does not match still throws IllegalArgumentException.
		if(!Intrinsics.areEqual(input, "") && input != null) {
			NativeCalendar c = INSTANCE.getCalendar();
			DateFormat2.INSTANCE.parseDateTime(c, input);
			return c.getTimeInMillis();
		}
		return 0L;
	}

	public static final long parseDate(String input) {
		if(!Intrinsics.areEqual(input, "") && input != null) {
			NativeCalendar c = INSTANCE.getCalendar();
			DateFormat2.INSTANCE.parseDate(c, input);
			return c.getTimeInMillis();
		}
		return 0L;
	}

	public static final long fromComponents(int year, int month, int day, int hours, int minutes, int seconds) {
		NativeCalendar c = INSTANCE.getCalendar();
		// Clears first so that no field from the shared calendar's previous use leaks into the
		// result.
		c.clear();
		c.setValue(1, year);
		// Takes a 1-based month here, unlike the Calendar field: month 3 is stored as 2.
		c.setValue(2, month - 1);
		c.setValue(5, day);
		c.setValue(11, hours);
		c.setValue(12, minutes);
		c.setValue(13, seconds);
		c.setValue(14, 0);
		return c.getTimeInMillis();
	}

	public static final long fromDate(int year, int month, int day) {
		// Mask 56 is 8 + 16 + 32, so hours, minutes and seconds are all forced to 0.
		return fromComponents$default(year, month, day, 0, 0, 0, 56, null);
	}

	private final NativeCalendar getTzCalendar() {
		NativeCalendar calendar;
		Controller c = Platform.currentController();
		if(c != null) {
			NativeCalendar utcCalendar = c.getUtcCalendar();
			// The UTC calendar supplies the zone and DST offsets used when a GMT offset is NaN.
			calendar = utcCalendar != null?utcCalendar:Platform.utcCalendar();
		} else {
			calendar = Platform.utcCalendar();
		}

		return calendar;
	}

	public static final boolean isFormatted(TimeFormat timeFormat, long moment) {
		Intrinsics.checkParameterIsNotNull(timeFormat, "timeFormat");
		// True when the format gives non-empty text for the moment.
		return !Intrinsics.areEqual("", timeFormat.format(moment));
	}

	private DateUtil() {
	}

	static {
		INSTANCE = new DateUtil();
		changeSignal = new Signal<>(false, 1, null);
	}

	public static long fromComponents$default(int year, int month, int day, int hours, int minutes, int seconds, int mask, Object marker) {
		// Each bit marks a defaulted argument: 8 for hours, 16 for minutes and 32 for seconds.
		if((mask & 8) != 0) {
			hours = 0;
		}

		if((mask & 16) != 0) {
			minutes = 0;
		}

		if((mask & 32) != 0) {
			seconds = 0;
		}

		return fromComponents(year, month, day, hours, minutes, seconds);
	}

	public static final long fromComponents(int year, int month, int day) {
		return fromDate(year, month, day);
	}

	/**
	 * Days since 1970-01-01 of the date, counted in the date's own clock.
	 */
	public static final long getDayNumber(long ldate) {
		// floorDiv rounds toward negative infinity, so -1 ms gives day -1, not 0.
		return Math.floorDiv(ldate, 86400000L);
	}

	/**
	 * 0 means "no value".
	 */
	public static final boolean isNaN(long ldate) {
		return ldate == 0L;
	}

	/**
	 * The names that callers use for the helpers above.
	 */
	public static final long addHours(long date, float hours) {
		return startOfDayPlusHours(date, hours);
	}

	/**
	 * Same as addHours: the hours count from the day's start, not from the given time.
	 */
	public static final long setHours(long date, float hours) {
		return startOfDayPlusHours(date, hours);
	}

	public static final int getHours(long ldate) {
		return getHour(ldate);
	}

	public static final long deltaDays(long days1, long days2) {
		return diffDays(days1, days2);
	}

	public static final long getDayDelta(long days1, long days2) {
		return diffDays(days1, days2);
	}

	public static final long getLocalNowMs(float gmt) {
		return nowAtGmtOffset(gmt);
	}

	public static final long nowInZone(float gmt) {
		return nowAtGmtOffset(gmt);
	}

	public static final long getLocalTime(float gmt) {
		return nowAtGmtOffset(gmt);
	}

	public static final long gmtToLocal(long time, float gmt) {
		return applyGmtOffset(time, gmt);
	}

	public static final long toLocal(long time, float gmt) {
		return applyGmtOffset(time, gmt);
	}

	public static final long localToGmt(long localTime, float gmt) {
		return fromGmtOffset(localTime, gmt);
	}

	public static final long getDayStart(long date) {
		return startOfDayFor(date);
	}

	public static final long getDayStartMs(long date) {
		return startOfDayFor(date);
	}

	public static final long getDayIndex(long ldate) {
		return dayNumber(ldate);
	}

	public static final long getCurrentGmt() {
		// Includes the configured timezone offset or the fixed time, exactly as now().
		return now();
	}

	public static final boolean isUnset(long ldate) {
		return isZero(ldate);
	}

	public static final int compareDays(long a, long b, boolean withYear) {
		return compareDates(a, b, withYear);
	}
}

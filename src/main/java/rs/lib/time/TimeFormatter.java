/*
 * Turns fractional hours and elapsed seconds into short localized strings, and parses "[-]H:MM"
 * offsets back into signed fractional hours. Unit words and phrases come from LocaleManager keys,
 * so the output language follows its locale. The helpers keep no state beyond the compiled
 * TIME_PATTERN. The $default bridges read a bit mask of omitted arguments, fill in each default
 * and then call the full method; formatElapsed relies on this.
 */
package rs.lib.time;

import android.text.format.DateFormat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import app.core.SystemContext;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.NumberPadder;
import rs.lib.mp.time.TimeFormat;

public final class TimeFormatter {

    public static final TimeFormatter INSTANCE = new TimeFormatter();

    /**
     * Group 1 is the optional minus, group 2 one or two hour digits, group 3 the minutes, and
     * group 5 the optional seconds inside group 4; whitespace may sit between the sign and the
     * hours.
     */
    private static final Regex TIME_PATTERN = new Regex("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", RegexOption.IGNORE_CASE);

    private TimeFormatter() {
    }

    /**
     * Returns null for NaN; otherwise returns the whole hours, when nonzero, followed by the
     * unsigned minutes, each with its short unit word.
     */
    public static final String formatHoursMinutes(float hours) {
        String valueOf;
        if (Float.isNaN(hours)) {
            return null;
        }
        // Whole hours are truncated toward zero, so -1.25 yields -1 rather than floor's -2.
        int floor = (int) Math.floor(hours);
        if (hours < 0) {
            floor = (int) -Math.floor(-hours);
        }
        String str = new String();
        if (floor != 0) {
            str = str + String.valueOf(floor) + " " + LocaleManager.getString("id_short_hour") + " ";
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(str);
        // The minutes come from MathUtils.fraction of the input scaled by 60, rounded and made
        // positive.
        valueOf = String.valueOf(Math.abs(MathKt.roundToInt(rs.lib.util.MathUtils.fraction(hours) * 60)));
        sb2.append(valueOf);
        sb2.append(" ");
        sb2.append(LocaleManager.getString("id_short_minute"));
        return sb2.toString();
    }

    /**
     * Offset is reduced modulo 24 and truncated toward zero, so -5.5 gives "GMT-0530"; the result
     * reads as the sign, the whole hours and the remaining minutes of the offset's magnitude.
     */
    public static final String formatGmtOffset(float offset) {
        float hours = offset % 24;
        int floor = (int) hours;
        StringBuilder sb2 = new StringBuilder();
        sb2.append("GMT");
        // The sign follows the reduced offset, not the truncated hours, so -0.5 prints as
        // "GMT-0030" even though floor is 0.
        if (hours >= 0) {
            sb2.append("+");
        } else {
            sb2.append("-");
        }
        // Java integer division makes floor / 10 zero for any single-digit hour, negative or not,
        // so one leading zero is added; 5.75 gives "GMT+0545".
        if (floor / 10 == 0) {
            sb2.append("0");
        }
        sb2.append(Math.abs(floor));
        double fraction = Math.abs(hours - floor);
        int minutes = (int) Math.floor(fraction * 60);
        if (minutes / 10 == 0) {
            sb2.append("0");
        }
        sb2.append(minutes);
        String result = sb2.toString();
        Intrinsics.checkExpressionValueIsNotNull(result, "sb.toString()");
        return result;
    }

    public final String formatHourMinute(float hours) {
        if (Float.isNaN(hours)) {
            return null;
        }
        int wholeHours = (int) Math.floor(hours);
        if (hours < 0) {
            wholeHours = (int) -Math.floor(-hours);
        }
        // The minutes are rounded from the fractional part and made positive before
        // NumberPadder.pad, which leaves the sign on the hour part.
        int minutes = MathKt.roundToInt(rs.lib.util.MathUtils.fraction(hours) * 60);
        StringBuilder sb2 = new StringBuilder();
        sb2.append(String.valueOf(wholeHours));
        sb2.append(":");
        String pad = NumberPadder.pad(Math.abs(minutes));
        sb2.append(pad);
        return sb2.toString();
    }

    /**
     * Bit 2 of mask marks showSeconds as omitted and sets it to false; marker is not read.
     */
    public static String formatTimeAgo$default(float seconds, boolean showSeconds, int mask, Object marker) {
        if ((mask & 2) != 0) {
            showSeconds = false;
        }
        return formatTimeAgo(seconds, showSeconds);
    }

    public static final String formatTimeAgo(float seconds, boolean showSeconds) {
        if (!(!Float.isNaN(seconds))) {
            throw new IllegalStateException("Check failed.".toString());
        }
        boolean negative = false;
        if (seconds < 0) {
            seconds = -seconds;
            negative = true;
        }
        double secondsValue = seconds;
        // Units cascade from the positive seconds: 3725 s gives 62 total minutes, 1 hour and 0
        // days, later shown as 1 hour and 62 % 60 = 2 minutes.
        int totalMinutes = (int) Math.floor(secondsValue / 60);
        double minutesValue = totalMinutes;
        int hours = (int) Math.floor(minutesValue / 60);
        double hoursValue = hours;
        int days = (int) Math.floor(hoursValue / 24);
        // A day or more returns a day count at once, with no hours, minutes or sign; 90000 s gives
        // 1500 minutes, 25 hours and so 1 day.
        if (days > 0) {
            if (days == 1) {
                return "1 " + LocaleManager.getString("day ago");
            }
            return String.valueOf(days) + " " + LocaleManager.getString("days ago");
        }
        String sign = "";
        if (negative) {
            sign = "+";
        }
        String prefix = seconds == 0.0f ? "" : sign;
        if (hours != 0) {
            prefix = prefix + String.valueOf(hours) + " " + LocaleManager.getString("id_short_hour") + " ";
        }
        int minutes = totalMinutes % 60;
        // Minutes go through NumberPadder.pad only when an hour part comes before them; on their
        // own they are printed as a plain number.
        String minutesText = prefix + (hours != 0 ? NumberPadder.pad(minutes) : "" + String.valueOf(minutes));
        String text = minutesText + " " + LocaleManager.getString("id_short_minute");
        // Seconds are the remainder of the positive value, truncated to an int, so 3725 s adds 5.
        if (showSeconds) {
            text = text + " " + NumberPadder.pad((int) (seconds % 60)) + LocaleManager.getString("id_short_second");
        }
        // The assembled text fills the {0} slot of the localized "{0} ago" phrase.
        return LocaleManager.getFormattedString("{0} ago", new String[]{text});
    }

    public static final String formatDate(String dayText, String monthText, String dateText, String lang) {
        Intrinsics.checkParameterIsNotNull(dayText, "dayText");
        Intrinsics.checkParameterIsNotNull(monthText, "monthText");
        Intrinsics.checkParameterIsNotNull(dateText, "dateText");
        Intrinsics.checkParameterIsNotNull(lang, "lang");
        // Japanese puts the month and date first, with the 日 character after the date, and the
        // weekday last; other languages use "day month date" with spaces.
        if ("ja".equals(lang)) {
            return monthText + dateText + "日 " + dayText;
        }
        return dayText + " " + monthText + " " + dateText;
    }

    /**
     * Reads "[-]H:MM[:SS]" anywhere in the text into signed hours, so "-3:30" gives -3.5; seconds
     * are matched but ignored. Null or no match returns Float.NaN.
     */
    public final float parseTimeOffset(String text) {
        if (text == null) {
            return Float.NaN;
        }
        MatchResult match = TIME_PATTERN.find(text, 0);
        if (match != null) {
            // A non-empty group 1 means a minus was matched; minutes are added as a fraction of an
            // hour with no range check, so "1:75" reads as 2.25.
            return ((match.getGroupValues().get(1).length() > 0) ? -1 : 1) * (Integer.parseInt(match.getGroupValues().get(2)) + (Integer.parseInt(match.getGroupValues().get(3)) / 60.0f));
        }
        return Float.NaN;
    }

    /**
     * Chooses "H:mm:ss" when Android's DateFormat reports a 24-hour setting for the app context,
     * else "h:mm:ss", and hands the pattern to TimeFormat.parse.
     */
    public static final TimeFormat getTimeFormat() {
        SystemContext systemContext = SystemContext.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(systemContext, "RsSystemContext.geti()");
        return TimeFormat.parse(DateFormat.is24HourFormat(systemContext.getContext()) ? "H:mm:ss" : "h:mm:ss");
    }

    /**
     * Returns the number of days in the year before the first of the 1-based month: 30 for each
     * earlier month plus corrections, so March gives 59, or 60 when year % 4 == 0, and December in
     * such a year gives 335.
     */
    public static final long getDayOfYear(int month, int year) {
        // correction to 30-day months, February shortened by one day in years divisible by 4, two otherwise
        long offset = month > 1 ? month > 2 ? 1L - (((long) year) % 4 == 0 ? 1 : 2) : 1L : 0L;
        // Each step adds the extra day of a 31-day month already passed: January is in the first
        // term, then March, May, July, August and October.
        if (month > 3) {
            offset++;
        }
        if (month > 5) {
            offset++;
        }
        if (month > 7) {
            offset++;
        }
        if (month > 8) {
            offset++;
        }
        if (month > 10) {
            offset++;
        }
        return offset + ((month - 1) * 30);
    }

    /**
     * Both bounds are exclusive. When end < start the window wraps past midnight: end gains 24 and
     * hours before start move into the next day. With start 22 and end 2, hour 1 becomes 25 and
     * falls inside (22, 26), while hour 3 becomes 27 and does not.
     */
    public static final boolean isWithinHours(float hour, float start, float end) {
        if (end < start) {
            end += 24.0f;
            if (hour < start) {
                hour += 24.0f;
            }
        }
        return hour > start && hour < end;
    }

    /**
     * Passes mask 2 so that formatTimeAgo runs with showSeconds false.
     */
    public static final String formatElapsed(float seconds) {
        return formatTimeAgo$default(seconds, false, 2, null);
    }
}

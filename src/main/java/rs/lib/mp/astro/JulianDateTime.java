/*
 * Holds a calendar date and time of day taken from a millisecond timestamp and turns it into a
 * modified Julian date, with sidereal time available through the shared AstroMath helper. setTime
 * stores whole minute and day indexes and recomputes only what changed. getJulianDay computes the
 * date lazily and caches it, using NaN to mark the cache stale. setTime clears that cache but
 * setDayOfMonth does not, so resetJulianDay has to follow setDayOfMonth before the next
 * getJulianDay.
 */
package rs.lib.mp.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.time.DateUtil;

public final class JulianDateTime {
    public static final AstroMath math = new AstroMath((DefaultConstructorMarker) null);
    private double julianDay;
    private int dayIndex;
    private int minuteIndex;
    private double year;
    private double month;
    private double dayOfMonth;
    private double hours;
    private double minutes;

    public JulianDateTime(long time) {
        if (time != 0) {
            setTime(time);
        }
    }

    public final void setTime(long time) {
        int minuteIndex = (int) (time / 60000);
        // Calls within the same minute change nothing. A time below 60000 ms gives index 0, which
        // equals the starting value, so such a call also returns here.
        if (this.minuteIndex == minuteIndex) {
            return;
        }
        this.minuteIndex = minuteIndex;
        int dayIndex = (int) (time / 86400000);
        // Calendar fields are read from DateUtil only when the day index changes; a new minute on
        // the same day keeps them.
        if (this.dayIndex != dayIndex) {
            this.dayIndex = dayIndex;
            this.year = DateUtil.getYear(time);
            this.month = DateUtil.getMonth(time) + 1.0d;
            this.dayOfMonth = DateUtil.getDayOfMonth(time);
        }
        // Both divisions are whole-number, so hours and minutes are whole. Example: 90061000 ms
        // leaves 3661000 ms of the day, giving hour 1 and minute 1.
        long msOfDay = time % 86400000;
        this.hours = msOfDay / 3600000;
        this.minutes = (long) (msOfDay - (3600000 * this.hours)) / 60000;
        this.julianDay = Double.NaN;
    }

    public final double getDayOfMonth() {
        return this.dayOfMonth;
    }

    // Modified Julian date, cached until the time changes
    public final double getJulianDay() {
        if (!Double.isNaN(this.julianDay)) {
            return this.julianDay;
        }
        double year = this.year;
        double month = this.month;
        // January and February count as months 13 and 14 of the previous year, so any leap day
        // falls at the end of the counted year.
        if (month <= 2.0d) {
            year = year - 1.0d;
            month += 12.0d;
        }
        double leapDays = (math.truncate(year / 400) - math.truncate(year / 100)) + math.truncate(year / 4);
        double nextMonth = month + 1.0d;
        // Example for 2000-01-01 00:00: year 1999 and month 13 give leap days 484 and a month term
        // of 428, so 729635 - 679004 + 484 + 428 + 1 = 51544.
        double julianDay = ((((365 * year) - 679004) + leapDays) + math.truncate((306001 * nextMonth) / 10000) + this.dayOfMonth) + ((this.hours + (this.minutes / 60)) / 24);
        this.julianDay = julianDay;
        return julianDay;
    }

    public final void resetJulianDay() {
        this.julianDay = Double.NaN;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.year);
        sb.append("-");
        sb.append(this.month);
        sb.append("-");
        sb.append(this.dayOfMonth);
        sb.append(" ");
        sb.append(this.hours);
        sb.append(" ");
        if (this.minutes < 10) {
            sb.append("0");
        }
        sb.append(this.minutes);
        String sb2 = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull(sb2, "result.toString()");
        return sb2;
    }

    public final int getDayIndex() {
        return this.dayIndex;
    }

    public final void setDayOfMonth(double dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public static final class AstroMath {
        private AstroMath() {
        }

        // Greenwich mean sidereal time in radians for a modified Julian date
        public final double siderealTime(double d) {
            double floor = Math.floor(d);
            // t counts Julian centuries from date 51544.5. The sum is in seconds, is reduced
            // modulo one day, and is scaled to radians by the leading factor.
            double t = (d - 51544.5d) / 36525.0d;
            return 7.27220521664304E-5d * modulo((((floor - 51544.5d) / 36525.0d) * 8640184.812866d) + 24110.54841d + ((d - floor) * 86400.0d * 1.0027379093d) + ((0.093104d - (6.2E-6d * t)) * t * t), 86400.0d);
        }

        public AstroMath(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The remainder keeps the sign of value because truncate rounds toward zero, so
         * modulo(-100, 86400) is -100.
         */
        private final double modulo(double value, double divisor) {
            double quotient = value / divisor;
            return divisor * (quotient - truncate(quotient));
        }

        public final double truncate(double d) {
            // Rounds toward zero: 2.7 gives 2.0 and -2.7 gives -2.0.
            if (d < 0) {
                return Math.ceil(d);
            }
            return Math.floor(d);
        }
    }
}

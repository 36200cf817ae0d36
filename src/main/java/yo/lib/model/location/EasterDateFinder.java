/*
 * Both branches reduce the date to one offset plus 114. Dividing that by 31 gives month 3 or 4,
 * and the remainder plus one gives the day. A total of 123 gives month 3, day 31, and 124 gives
 * month 4, day 1. The Julian result is then moved 13 days in milliseconds after DateUtil.fromDate.
 */
package yo.lib.model.location;

import rs.lib.mp.time.DateUtil;

/**
 * Date of Easter Sunday: the Gregorian computus for the western churches, the Julian one for the
 * Orthodox churches, moved to the Gregorian calendar (13 days, right for 1900-2099).
 */
public final class EasterDateFinder {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static long find(int year, boolean isWestern) {
        if (isWestern) {
            int a = year % 19;
            int b = year / 100;
            int c = year % 100;
            int d = b / 4;
            int e = b % 4;
            int f = (b + 8) / 25;
            int g = (b - f + 1) / 3;
            int h = (19 * a + b - d - g + 15) % 30;
            int i = c / 4;
            int k = c % 4;
            int l = (32 + 2 * e + 2 * i - h - k) % 7;
            int m = (a + 11 * h + 22 * l) / 451;
            int month = (h + l - 7 * m + 114) / 31;
            int day = (h + l - 7 * m + 114) % 31 + 1;
            return DateUtil.fromDate(year, month, day);
        }
        int a = year % 4;
        int b = year % 7;
        int c = year % 19;
        int d = (19 * c + 15) % 30;
        int e = (2 * a + 4 * b - d + 34) % 7;
        int month = (d + e + 114) / 31;
        int day = (d + e + 114) % 31 + 1;
        return DateUtil.fromDate(year, month, day) + 13 * DAY_MS;
    }
}

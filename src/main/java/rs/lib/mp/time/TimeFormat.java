/*
 * Turns a millisecond value into clock text from four settings: hour letters, minute letters,
 * second letters and a one-character separator, with HH, mm, ss and ":" as defaults.
 * Companion.parseFast fills these through the setters from a pattern such as "h:mm". formatFull,
 * formatHours, formatMinutes and getAmPm then read them, and isTwentyFourHour picks the 24-hour or
 * 12-hour path from the hour letters alone. Each part is cut out of the value by division and
 * remainder, so no zone is applied here and the caller passes a value already in the wanted zone.
 */
package rs.lib.mp.time;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.Log2;

public final class TimeFormat {
    /**
     * Only "H" and "HH" give 24-hour output; any other value, "h", "hh" or a mixed "Hh", takes the
     * 12-hour path, and only "HH" and "hh" are padded.
     */
    private String hourPattern;
    private String minutePattern;
    private String secondPattern;
    /**
     * formatFull writes this between parts, but formatHoursMinutes writes a literal ":" instead.
     */
    private String separator;

    public TimeFormat() {
        this.hourPattern = "HH";
        this.minutePattern = "mm";
        this.secondPattern = "ss";
        this.separator = ":";
    }

    public final void setHourPattern(String value) {
        this.hourPattern = value;
    }

    public final void setMinutePattern(String value) {
        this.minutePattern = value;
    }

    public final void setSecondPattern(String value) {
        this.secondPattern = value;
    }

    public final String getSeparator() {
        return this.separator;
    }

    public final void setSeparator(String value) {
        this.separator = value;
    }

    /**
     * Forwards to getAmPm with littleEndian false, so the result is the marker only: "am" or an
     * empty string.
     */
    public final String format(long time) {
        return getAmPm$default(this, time, false, 2, null);
    }

    public final String formatHoursOnly(long time) {
        return formatHours$default(this, time, false, 2, null);
    }

    /**
     * 24-hour formats always give whole hours as hours + ":00". In 12-hour mode the marker
     * replaces the minutes: at 9 h with pattern "h" the result is "9 am", while at 15 h getAmPm
     * gives "" and the result is "3:00".
     */
    public final String formatHoursMinutes(long t) {
        String hours = formatHours(t, false);
        if (this.isTwentyFourHour()) {
            return hours + ":00";
        }

        String ampm = getAmPm(t, false);
        String result;
        if (!Intrinsics.areEqual("", ampm)) {
            result = hours + " " + ampm;
        } else {
            result = hours + ":00";
        }

        return result;
    }

    public final String formatWith(long time, boolean inSeconds, boolean ampm) {
        return formatFull$default(this, time, inSeconds, ampm, false, 8, null);
    }

    /**
     * Bit 8 of mask marks the fourth parameter, littleEndian, as omitted, which then becomes
     * false; bit 2 plays the same part in the two helpers below. marker is not read.
     */
    public static String formatFull$default(TimeFormat format, long time, boolean inSeconds, boolean ampm, boolean littleEndian, int mask, Object marker) {
        if ((mask & 8) != 0) {
            littleEndian = false;
        }

        return format.formatFull(time, inSeconds, ampm, littleEndian);
    }

    /**
     * Builds hours, separator and minutes, then optionally separator and seconds, then optionally
     * a space and the marker. With "H", "m", "s" and inSeconds set, 47_107_000 ms gives 13
     * (47_107_000 / 3_600_000 % 24), 5 (785 % 60) and 7 (47_107 % 60), so "13:5:7".
     */
    public final String formatFull(long time, boolean inSeconds, boolean ampm, boolean littleEndian) {
        String result = Intrinsics.stringPlus(formatHours(time, littleEndian), this.separator);
        // Returns null when the minute letters are neither "m" nor "mm"; the hour text already
        // built is dropped.
        if (!Intrinsics.areEqual(this.minutePattern, "m") && !Intrinsics.areEqual(this.minutePattern, "mm")) {
            return null;
        }

        result = Intrinsics.stringPlus(result, formatMinutes(time, littleEndian));
        // Seconds need both inSeconds and a secondPattern of "s" or "ss"; any other secondPattern
        // leaves them out.
        if (inSeconds && (Intrinsics.areEqual("s", this.secondPattern) || Intrinsics.areEqual("ss", this.secondPattern))) {
            result = Intrinsics.stringPlus(result, this.separator);
            int seconds = (int)(time / 1000L) % 60;
            // With littleEndian the real value is replaced by fixed sample values: 58 here and in
            // formatMinutes, 23 or 12 in formatHours, and "am" from getAmPm in 12-hour mode.
            if (littleEndian) {
                seconds = 58;
            }

            String text = "" + seconds;
            result = Intrinsics.stringPlus(result, Intrinsics.areEqual("ss", this.secondPattern) ? NumberPadder.pad(seconds) : text);
        }

        return ampm ? Intrinsics.stringPlus(result, " " + getAmPm(time, littleEndian)) : result;
    }

    public static String formatHours$default(TimeFormat format, long time, boolean littleEndian, int mask, Object marker) {
        if ((mask & 2) != 0) {
            littleEndian = false;
        }

        return format.formatHours(time, littleEndian);
    }

    /**
     * Takes whole hours modulo 24. In 24-hour mode the number is used as is; otherwise it is
     * mapped onto 1 to 12, so 0 becomes 12 and 13 becomes 1.
     */
    public final String formatHours(long time, boolean littleEndian) {
        int hours = (int)(time / 3600000L) % 24;
        String result;
        if (this.isTwentyFourHour()) {
            if (littleEndian) {
                hours = 23;
            }

            String text = "" + hours;
            result = "" + (Intrinsics.areEqual("HH", this.hourPattern) ? NumberPadder.pad(hours) : text);
        } else {
            int hour12 = 12;
            int rest = (littleEndian ? 12 : hours) % 12;
            if (rest != 0) {
                hour12 = rest;
            }

            String text = "" + hour12;
            result = "" + (Intrinsics.areEqual("hh", this.hourPattern) ? NumberPadder.pad(hour12) : text);
        }

        return result;
    }

    public static String getAmPm$default(TimeFormat format, long time, boolean littleEndian, int mask, Object marker) {
        if ((mask & 2) != 0) {
            littleEndian = false;
        }

        return format.getAmPm(time, littleEndian);
    }

    /**
     * Returns "" in 24-hour mode. In 12-hour mode it returns "am" for hours 0 to 11 and "" for 12
     * to 23, and "am" whenever littleEndian is set.
     */
    public final String getAmPm(long time, boolean littleEndian) {
        boolean twentyFourHour = this.isTwentyFourHour();
        String result = "am";
        String marker = "";
        if (!twentyFourHour) {
            int hour = (int)(time / 3600000L % 24);
            if (hour >= 0 && 11 >= hour || hour == 24) {
                marker = "am";
            }

            if (littleEndian) {
                return result;
            }
        }

        result = marker;
        return result;
    }

    private final String formatMinutes(long time, boolean littleEndian) {
        int minutes = (int)(time / 60000L) % 60;
        if (littleEndian) {
            minutes = 58;
        }

        String text = "" + minutes;
        return Intrinsics.stringPlus("", Intrinsics.areEqual("mm", this.minutePattern) ? NumberPadder.pad(minutes) : text);
    }

    public final boolean isTwentyFourHour() {
        return Intrinsics.areEqual("H", this.hourPattern) || Intrinsics.areEqual("HH", this.hourPattern);
    }

    public static final TimeFormat parse(String pattern) {
        return companion.parse(pattern);
    }

    public static final Companion companion = new Companion((DefaultConstructorMarker)null);

    public static final class Companion {
        public final TimeFormat parse(String pattern) {
            return parseFast(pattern);
        }

        // Reads the hour letters, the separator, the minute letters and optional second letters of a pattern such as "HH:mm:ss".
        private final TimeFormat parseFast(String pattern) {
            // tf starts with the defaults, so a null pattern yields HH:mm:ss, and a pattern
            // without a seconds part keeps secondPattern "ss".
            TimeFormat tf = new TimeFormat();
            if (pattern == null) {
                Log2.logSevere("TimeFormat.parseFast(), string missing");
                return tf;
            }
            else {
                int skipped = 0;
                char c = pattern.charAt(0);
                int p = 1;
                // Skips up to five leading characters of any kind, so the first h may sit at index
                // 0 to 5. The search ignores case, but the stored letters keep it, and
                // isTwentyFourHour later reads that case.
                while (skipped < 5 && Character.toLowerCase(c) != 'h') {
                    c = pattern.charAt(p);
                    skipped++;
                    p++;
                }

                if (Character.toLowerCase(c) != 'h') {
                    return null;
                }
                else {
                    String hourPattern = String.valueOf(c);
                    char c2 = pattern.charAt(p);
                    ++p;
                    if (Character.toLowerCase(c2) == 'h') {
                        hourPattern = hourPattern + String.valueOf(c2);
                        c2 = pattern.charAt(p);
                        ++p;
                    }

                    tf.setHourPattern(hourPattern);
                    // Whatever single character follows the hour letters becomes the separator,
                    // even a space or a dot.
                    String separator = String.valueOf(c2);
                    tf.setSeparator(separator);
                    char ch = pattern.charAt(p);
                    ++p;
                    // The minute letters must come right after the separator, or the whole pattern
                    // is rejected with null.
                    if (Character.toLowerCase(ch) != 'm') {
                        return null;
                    }
                    else {
                        String minutePattern = String.valueOf(ch);
                        ch = pattern.charAt(p);
                        ++p;
                        if (Character.toLowerCase(ch) == 'm') {
                            minutePattern = minutePattern + String.valueOf(ch);
                        }

                        tf.setMinutePattern(minutePattern);
                        if (p == pattern.length()) {
                            return tf;
                        }
                        else {
                            ++p;
                            // Text after the minutes is read as seconds only when it starts with
                            // the same separator; otherwise it is ignored, so "h:mm a" gives h,
                            // ":" and mm and returns here.
                            if (Intrinsics.areEqual(String.valueOf(pattern.charAt(p - 1)), tf.getSeparator())) {
                                ch = pattern.charAt(p);
                                ++p;
                                if (Character.toLowerCase(ch) != 's') {
                                    return null;
                                } else {
                                    String secondPattern = String.valueOf(ch);
                                    ch = pattern.charAt(p);
                                    if (Character.toLowerCase(ch) == 's') {
                                        secondPattern = secondPattern + String.valueOf(ch);
                                    }

                                    tf.setSecondPattern(secondPattern);
                                    return tf;
                                }

                            } else {
                                return tf;
                            }
                        }
                    }
                }
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The names that callers use for the formatters above.
     */
    public final String formatTime(long time, boolean inSeconds, boolean ampm) {
        return formatWith(time, inSeconds, ampm);
    }

    public final String formatLocalTime(long time, boolean inSeconds, boolean ampm) {
        return formatWith(time, inSeconds, ampm);
    }

    public final String formatHour(long time) {
        return formatHoursOnly(time);
    }

    public final String formatHourNumber(long time) {
        return formatHoursOnly(time);
    }

    public final String formatAmPm(long time) {
        return getAmPm(time, false);
    }

    public final String getAmPmString(long time) {
        return getAmPm(time, false);
    }

    public final boolean is24Hour() {
        return isTwentyFourHour();
    }
}

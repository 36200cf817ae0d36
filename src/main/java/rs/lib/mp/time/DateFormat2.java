/*
 * Parses date and date-time strings into a caller-supplied NativeCalendar by writing the matched
 * fields into it, and formats a calendar back to year-month-day or
 * year-month-dayThour:minute:second text. Both parsers reject an empty string with
 * IllegalStateException, and text that does not match with IllegalArgumentException after
 * recording it in ErrorLogger under "input". The calendar passed in is changed and returned, so
 * callers that share a calendar see its state overwritten.
 */
package rs.lib.mp.time;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.Platform;
import rs.lib.mp.dispatch.Controller;

public final class DateFormat2 {
	public static final DateFormat2 INSTANCE = new DateFormat2();
	/**
	* input sample
	* 2021-02-06T20:05:00
	* 2021-2-6T20:5
	* 2021-2-6T20:5+10
	* 2021-2-6T20:5-5:30
	* 2021-2-6T20:5Z
	* */
	private static final Regex dateTimePattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", RegexOption.IGNORE_CASE);

	/**
	 * Accepts only the bare date; with matchEntire, any time suffix makes the match fail.
	 */
	private static final Regex datePattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)", RegexOption.IGNORE_CASE);

	private DateFormat2() {
	}

	/**
	 * Prefers the calling thread's controller calendar and falls back to Platform.calendar() when
	 * there is no controller or it has no calendar.
	 */
	public static final NativeCalendar getCalendar() {
		NativeCalendar calendar;
		Controller c = Platform.currentController();
		if (c != null) {
			NativeCalendar controllerCalendar = c.getCalendar();
			calendar = controllerCalendar != null ? controllerCalendar : Platform.calendar();
		} else {
			calendar = Platform.calendar();
		}

		return calendar;
	}

	public final NativeCalendar parseDateTime(NativeCalendar calendar, String input) {
		Intrinsics.checkParameterIsNotNull(calendar, "calendar");
		Intrinsics.checkParameterIsNotNull(input, "input");
		if (Intrinsics.areEqual(input, "")) {
			throw new IllegalStateException("Check failed.".toString());
		}
		// matchEntire needs the whole string to fit the pattern; leading or trailing text fails.
		MatchResult match = dateTimePattern.matchEntire((CharSequence)input);
		if (match == null) {
			ErrorLogger.setStringKey("input", input);
			throw new IllegalArgumentException("unexpected input");
		}
		int year = Integer.parseInt((String)match.getGroupValues().get(1));
		// java.util.Calendar months are 0-based, so "2021-2-6" stores month 1.
		int month = Integer.parseInt((String)match.getGroupValues().get(2)) - 1;
		int day = Integer.parseInt((String)match.getGroupValues().get(3));
		// Group 5 is the hour inside the optional T part; Kotlin yields "" for an unmatched group,
		// so "2021-2-6" gives hour 0.
		String group5 = (String)match.getGroupValues().get(5);
		int hour;
		if (group5.length() > 0) {
			hour = Integer.parseInt(group5);
		} else {
			hour = 0;
		}

		String group6 = (String)match.getGroupValues().get(6);
		int minute;
		if (group6.length() > 0) {
			minute = Integer.parseInt(group6);
		} else {
			minute = 0;
		}

		// Group 8 is the seconds inside the optional ":ss" group 7; "2021-2-6T20:5" gives
		// 20:05:00.
		String group8 = (String)match.getGroupValues().get(8);
		int second;
		if (group8.length() > 0) {
			second = Integer.parseInt(group8);
		} else {
			second = 0;
		}

		// The field numbers are java.util.Calendar's YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
		// MINUTE, SECOND and MILLISECOND; the calendar is not cleared first, so any field not set
		// here keeps its previous value.
		calendar.setValue(1, year);
		calendar.setValue(2, month);
		calendar.setValue(5, day);
		calendar.setValue(11, hour);
		calendar.setValue(12, minute);
		calendar.setValue(13, second);
		calendar.setValue(14, 0);

		return calendar;
	}

	public final NativeCalendar parseDate(NativeCalendar calendar, String input) {
		Intrinsics.checkParameterIsNotNull(calendar, "calendar");
		Intrinsics.checkParameterIsNotNull(input, "input");
		if (Intrinsics.areEqual(input, "")) {
			throw new IllegalStateException("Check failed.".toString());
		}
		MatchResult match = datePattern.matchEntire((CharSequence)input);
		if (match == null) {
			ErrorLogger.setStringKey("input", input);
			throw new IllegalArgumentException("unexpected input");
		}
		int year = Integer.parseInt((String)match.getGroupValues().get(1));
		int month = Integer.parseInt((String)match.getGroupValues().get(2)) - 1;
		int day = Integer.parseInt((String)match.getGroupValues().get(3));
		NativeCalendar date = calendar;
		// Clearing resets hour, minute, second and millisecond, so the result is the start of the
		// parsed day.
		calendar.clear();
		date.setValue(1, year);
		date.setValue(2, month);
		date.setValue(5, day);

		return date;
	}

	public final String formatDate(NativeCalendar calendar) {
		String result;
		// A null calendar yields null text instead of throwing.
		if (calendar == null) {
			result = null;
		} else {
			StringBuilder builder = new StringBuilder();
			builder = builder.append(String.valueOf(calendar.getValue(1))).append("-");
			// Converts the 0-based month back for display: Calendar month 1 is written as 2.
			builder = builder.append(NumberPadder.pad(calendar.getValue(2) + 1)).append("-");
			result = builder.append(NumberPadder.pad(calendar.getValue(5))).toString();
		}

		return result;
	}

	public final String formatDateTime(NativeCalendar calendar) {
		String result;
		if (calendar == null) {
			result = null;
		} else {
			// Reuses formatDate for the date part, so the two outputs always agree on it.
			StringBuilder builder = (new StringBuilder()).append(this.formatDate(calendar)).append("T");
			builder = builder.append(NumberPadder.pad(calendar.getValue(11))).append(":");
			builder = builder.append(NumberPadder.pad(calendar.getValue(12))).append(":");
			result = builder.append(NumberPadder.pad(calendar.getValue(13))).toString();
		}

		return result;
	}
}

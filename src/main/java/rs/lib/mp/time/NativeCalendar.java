/*
 * Wraps a java.util.Calendar, passing time and field reads and writes straight through. Field
 * numbers are java.util.Calendar's constants, such as 1 for YEAR and 2 for MONTH.
 */
package rs.lib.mp.time;

import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;

public final class NativeCalendar {
	private final Calendar calendar;

	public NativeCalendar(Calendar nativeCalendar) {
		Intrinsics.checkParameterIsNotNull(nativeCalendar, "nativeCalendar");
		this.calendar = nativeCalendar;
	}
	
	public final void setTimeInMillis(long millis) {
		this.calendar.setTimeInMillis(millis);
	}

	public final long getTimeInMillis() {
		return this.calendar.getTimeInMillis();
	}

	public final int getValue(int field) {
		return this.calendar.get(field);
	}

	public final void setValue(int field, int value) {
		this.calendar.set(field, value);
	}

	public final void clear() {
		// Unsets every field, so fields not set again take Calendar defaults.
		this.calendar.clear();
	}
}

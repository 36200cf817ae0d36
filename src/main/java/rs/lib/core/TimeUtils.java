/*
 * Builds English-locale calendars wrapped in NativeCalendar, gives the current and system
 * Controller from ControllerRegistry, and returns the wall-clock time.
 */
package rs.lib.core;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.time.NativeCalendar;

public final class TimeUtils {
	public static final NativeCalendar gmtCalendar() {
		// Fixed to GMT whatever the device time zone is.
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
		return new NativeCalendar(calendar);
	}

	public static final NativeCalendar localCalendar() {
		// Uses the device's default time zone.
		GregorianCalendar calendar = new GregorianCalendar(Locale.ENGLISH);
		return new NativeCalendar(calendar);
	}

	public static final Controller getClock() {
		return ControllerRegistry.getCurrentController();
	}

	public static final long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static final Controller getSystemClock() {
		return ControllerRegistry.companion.getSystemClock();
	}
}

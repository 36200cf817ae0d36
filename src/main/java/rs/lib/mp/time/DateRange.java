/*
 * Holds start and end times; the constructor only warns about zero or reversed bounds.
 */
package rs.lib.mp.time;

import rs.lib.core.Log2;

public final class DateRange {
	public long start;
	public long end;

	public DateRange(long start, long end) {
		if (start == 0L || end == 0L)
			Log2.warn("DateRange(), parameters are missing");

		if (start > end)
			Log2.warn("DateRange(), \"start\" is more than \"end\"");

		this.start = start;
		this.end = end;
	}

	public final boolean contains(long date) {
		// Compares day numbers, not times: 08:00 on the start's day counts even when start is
		// 10:00.
		return DateUtil.diffDays(date, this.start) >= 0L && DateUtil.diffDays(date, this.end) <= 0L;
	}

	@Override
	public String toString() {
		return DateUtil.formatDateTime(this.start) + " - " + DateUtil.formatDateTime(this.end);
	}
}

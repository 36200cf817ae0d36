/*
 * Holds one season switch point, a date in milliseconds plus a season id, where date 0 marks an
 * undated entry that prints as the bare id.
 */
package yo.lib.model.location.climate;

import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.NumberPadder;

public class SeasonMapItem {
	public long date;
	public String seasonId;
	
	/**
	 * Copy constructor
	 */
	public SeasonMapItem(SeasonMapItem i) {
		date = i.date;
		seasonId = i.seasonId;
	}
	
	public SeasonMapItem (long date, String seasonId) {
		this.date = date;
		this.seasonId = seasonId;
	}
	
	private String formatDate(long date) {
		int d = DateUtil.getDayOfMonth(date);
		// getMonth is treated as zero-based, hence the +1, so the output reads month then day like
		// the parsed text.
		int m = DateUtil.getMonth(date) + 1;
		return NumberPadder.pad(m) + "." + NumberPadder.pad(d);
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (date != 0L) buf.append(formatDate(date) + ":");
		buf.append(seasonId);
		return buf.toString();
	}
}

/*
 * Parses a slash-separated text season map into a date-ordered list of SeasonMapItem switch points
 * and answers which season applies on a date. parse builds the list that every lookup reads.
 * findSeasonIndex caches its answers per formatted date. findClosestSeasonToDate picks the nearer
 * neighbour of a season by month and day, crossing year ends. All parsed dates are pinned to one
 * fixed year, so only month and day matter.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import common.util.Logger;
import common.util.ObjectCache;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.time.DateFormat2;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.NativeCalendar;
import rs.lib.time.TimeFormatter;

public class SeasonMap {
	/**
	 * Valid season ids in this order; isValidSeasonId checks membership here, and SEASON_NAMES
	 * gives a display name for each id.
	 */
	public static ArrayList<String> SEASONS = new ArrayList();
	public static HashMap<String, String> SEASON_NAMES = new HashMap();
	public static String SEASON_WINTER = "winter";
	public static String SEASON_SPRING = "spring";
	public static String SEASON_SUMMER = "summer";
	public static String SEASON_AUTUMN = "autumn";
	public static String SEASON_NAKED = "naked";

	private String myText;
	private String myName;
	private List<SeasonMapItem> mySequence;
	/**
	 * Maps a formatted date string to a season index stored as a Float; it is created on the first
	 * findSeasonIndex call.
	 */
	private ObjectCache myDateToSeasonIndexCache;
	
	static {
		SEASONS.add(SEASON_WINTER);
		SEASONS.add(SEASON_SPRING);
		SEASONS.add(SEASON_SUMMER);
		SEASONS.add(SEASON_AUTUMN);
		SEASONS.add(SEASON_NAKED);
		
		SEASON_NAMES.put(SEASON_WINTER, "Winter");
		SEASON_NAMES.put(SEASON_SPRING, "Spring");
		SEASON_NAMES.put(SEASON_SUMMER, "Summer");
		SEASON_NAMES.put(SEASON_AUTUMN, "Autumn");
		SEASON_NAMES.put(SEASON_NAKED, "Naked");
	}
	
	/**
	 * 
	 * @param value - text representation of season map, like: 10.06:autumn/06.16:spring/02.28:winter or autumn
	 * 		dates are written as month.day
	 */
	public SeasonMap(String value) {
		// With null text no sequence is built, so mySequence stays null.
		if (value != null) {
			parse(value);
		}
		myText = value;
	}
	
	public String getName() {
		return myName;
	}

	public void setName(String name) {
		myName = name;
	}
	
	/**
	 * Resets the sequence and rebuilds it from text; an item that fails any check is logged and
	 * skipped instead of aborting the whole parse.
	 */
	public void parse(String text) {
		myText = text;
		mySequence = new ArrayList<SeasonMapItem>();
		String[] items = text.split("/"); // will be same element if there are no slashes
		SeasonMapItem item;
		long timePrevious = 0L;
		int n = 0;
		for (int i = 0; i < items.length; i++) {
			String titem = items[i];
			int c = titem.indexOf(":");
			// An item without a colon is accepted only when it is the entire text, and it then
			// gives a single undated season.
			if (c == -1) {
				if (items.length != 1) {
					Logger.error("format error, column is missing, titem  " + titem);
					continue;
				}
				c = 0; // formatless map, seasonId only
			}
			String tdate = null;
			if (c != 0) tdate = titem.substring(0, c);
			if (c != 0) titem = titem.substring(c + 1);
			String seasonId = titem;
			
			if (!isValidSeasonId(seasonId)) {
				Logger.error("seasonId is invalid, value: " + seasonId);
				continue;
			}
			
			// Undated items get date 0, which SeasonMapItem.toString prints as the bare id.
			if (tdate == null) {
				item = new SeasonMapItem(0L, seasonId);
				mySequence.add(item);
				continue;
			}
			
			c = tdate.indexOf(".");
			if (c == -1) {
				Logger.error("format error, dot is missing, tdate  " + tdate);
				continue;
			}
			int m;
			int d;
			try {
				m = Integer.valueOf(tdate.substring(0, c));
				d = Integer.valueOf(tdate.substring(c + 1));
			}
			catch(NumberFormatException e) {
				Logger.error("date format error, tdate  " + tdate);
				continue;
			}
			// Month and day become a day offset from a fixed base in 2013, so every item lies in
			// the same year and differs only by month and day.
			long date = 1356998400891L + (TimeFormatter.getDayOfYear(m, 2013) + d - 1)*86400000L + 7200000L; // 2013, a non leap year
				
			item = new SeasonMapItem(date, seasonId);
			
			// When the new date is not later than the one just added (deltaDays >= 0, the same
			// sign rule the neighbour search relies on), n steps back and the item is inserted
			// before it. Dates written latest first, like 10.06, 06.16, 02.28, are each inserted
			// at index 0 and end up as 02.28, 06.16, 10.06.
			if (timePrevious != 0 && DateUtil.deltaDays(timePrevious, date) >= 0) {
				n--;
			}
			mySequence.add(n, item);
			timePrevious = date;
			
			n++;
		}

	}
	
	/**
	 * Reparses the stored text, so a name set with setName is not carried over.
	 */
	public SeasonMap copy() {
		return new SeasonMap(myText);
	}
	
	/**
	 * Returns the index of the first item with this id, or -1.
	 */
	public int findSeasonIndexForId(String seasonId) {
		List<SeasonMapItem> seasons = mySequence;
		for(int i = 0; i < seasons.size(); i++) {
			SeasonMapItem item = seasons.get(i);
			if (Objects.equals(item.seasonId, seasonId)) return i;
		}
		return -1;
	}
	
	/**
	 * Returns a copy of whichever neighbour of seasonIndex, taken circularly, has its switch day
	 * nearer to date. With one item it copies that item, so seasonIndex must be 0; with two items
	 * it returns the other one.
	 */
	public SeasonMapItem findClosestSeasonToDate(int seasonIndex, long date) {
		List<SeasonMapItem> sequence = getSequence();
		if (sequence == null) Logger.error("season sequence is missing");

		int len = sequence.size();
		if (len == 0) {
			Logger.error("season sequence is empty");
			return null;
		}
		if (len == 1) return new SeasonMapItem(sequence.get(seasonIndex));

		// Wraps around: with three items, index 0 has neighbour 2 before it and 1 after it.
		int seasonIndexBefore = (seasonIndex - 1 + len) % len;
		SeasonMapItem seasonBefore = new SeasonMapItem(sequence.get(seasonIndexBefore));
		if (len == 2) {
			return seasonBefore;
		}
		
		int seasonIndexAfter = (seasonIndex + 1) % len;
		SeasonMapItem seasonAfter = new SeasonMapItem(sequence.get(seasonIndexAfter));

		NativeCalendar cal = DateFormat2.getCalendar();
		cal.setTimeInMillis(seasonBefore.date);
		int dayBefore = cal.getValue(Calendar.DAY_OF_MONTH);
		int monthBefore = cal.getValue(Calendar.MONTH);
		cal.setTimeInMillis(seasonAfter.date);
		int dayAfter = cal.getValue(Calendar.DAY_OF_MONTH);
		int monthAfter = cal.getValue(Calendar.MONTH);
		
		cal.setTimeInMillis(date);
		// The month and day are moved to the previous switch; the year is stepped back when
		// that lands after date.
		cal.setValue(Calendar.MONTH, monthBefore);
		cal.setValue(Calendar.DAY_OF_MONTH, dayBefore);
		long deltaBefore = DateUtil.deltaDays(date, cal.getTimeInMillis());
		if (deltaBefore < 0) {
			cal.setValue(Calendar.YEAR, cal.getValue(Calendar.YEAR) - 1);
			deltaBefore = DateUtil.deltaDays(date, cal.getTimeInMillis());
		}
		if (deltaBefore < 0 || deltaBefore > 366) ErrorLogger.logException(new IllegalStateException("unexpected prevDelta value, prevDelta=" + deltaBefore));
		
		// The after switch is set in the calendar's current year and stepped forward a year when
		// it lands before date.
		cal.setValue(Calendar.MONTH, monthAfter);
		cal.setValue(Calendar.DAY_OF_MONTH, dayAfter);
		long deltaAfter = DateUtil.deltaDays(cal.getTimeInMillis(), date);
		if (deltaAfter < 0) {
			cal.setValue(Calendar.YEAR, cal.getValue(Calendar.YEAR) + 1);
			deltaAfter = DateUtil.deltaDays(cal.getTimeInMillis(), date);
		}
		if (deltaAfter < 0 || deltaAfter > 366) Logger.error("unexpected nextDelta value, nextDelta=" + deltaAfter);
		
		// Ties go to the later switch. Example with switches 02.28, 06.16, 10.06 and seasonIndex
		// 2: for 1 July, 16 June is 15 days back and 28 February of next year is 242 days ahead,
		// so the 06.16 item is returned.
		if (deltaBefore >= deltaAfter) return seasonAfter;		
		return seasonBefore;
	}
	
	/**
	 * Answers from a small per-instance cache keyed by DateUtil.formatDate(time), so repeated
	 * calls with the same formatted date skip the search. The cache is cleared once it holds more
	 * than two entries, before the new one is added. A NaN result from an empty sequence is
	 * recomputed on each call and casts to 0.
	 */
	public int findSeasonIndex(long time) {
		ObjectCache cache = myDateToSeasonIndexCache;
		if (cache == null) {
			cache = new ObjectCache(2);
			myDateToSeasonIndexCache = cache;
		}
		
		String key = DateUtil.formatDate(time);
		float value = Float.NaN;
		Object obj = cache.get(key);
		if (obj != null && obj instanceof Float) value = (Float)obj;
		if (Float.isNaN(value)) {
			value = findSeasonIndexImpl(time);
			if (cache.size() > 2) cache.clear();
			cache.put(key, value);
		}
				
		return (int)value;
	}
	
	/**
	 * Returns the index before the first item for which compareDays(time, item.date) is negative,
	 * wrapping to the last index when that item is the first (with three items, (0 - 1 + 3) % 3 =
	 * 2). If no item qualifies, the last item applies. This relies on the ascending order that
	 * parse produces.
	 */
	private float findSeasonIndexImpl (long time) {
		List<SeasonMapItem> sequence = mySequence;
		
		if (sequence.size() == 0) {
			Logger.error("SeasonMap.findSeasonIndex()" + ", " + "season sequence is empty");
			return Float.NaN;
		}
		
		for (int i = 0; i < sequence.size(); i++) {
			SeasonMapItem item = sequence.get(i);
			if (DateUtil.compareDays(time, item.date, false) < 0) return (i - 1 + sequence.size()) % sequence.size();
		}
		
		return sequence.size() - 1;
	}
		
	public List<SeasonMapItem> getSequence() {
		return mySequence;
	}
	
	public static Boolean isValidSeasonId(String seasonId) {
		return SEASONS.contains(seasonId);
		
	}
	
	/**
	 * Prefixes the name when one is set, then joins the items' own toString forms with slashes.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (myName != null) {
			buf.append(myName);
			buf.append(", ");
		}
		List<SeasonMapItem> seq = mySequence;
		for(SeasonMapItem item: seq) {
			if (buf.length() != 0) buf.append("/");
			buf.append(item.toString());
		}
		
		return buf.toString();
	}
	
	public String getText() {
		return myText;
	}
}

/*
 * Holds a rain forecast outcome: an error, plus four weather moments and four times kept in
 * parallel slots. The slots are indexed by part of day as getTimeOfDayIndex computes it. Slot 0
 * doubles as the main weather and slot 3 as the dominant weather.
 */
package yo.notification.rain;

import rs.lib.core.RsError;
import rs.lib.mp.time.DateUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

class RainForecastResult {
	public RsError error;

	public MomentWeather [] weathers = new MomentWeather[4];
	public long[] times = new long[4];

	public void resetTimes() {
		times = new long[4];
	}

	/**
	 * Marks the morning slot with the current time, for rain that is falling now.
	 */
	public void fillCurrentTime() {
		times[0] = System.currentTimeMillis();
	}

	public void setMainWeather(MomentWeather moment) {
		weathers[0] = moment;
	}
	
	/**
	 * Maps hours 5–11 to 0, 12–16 to 1, 17–21 to 2 and the rest to 3. For example, 16:30 gives 1,
	 * while 22:00 and 04:00 both give 3.
	 */
	public static int getTimeOfDayIndex(long time) {
		int hour = DateUtil.getHour(time);
		if (hour >= 5 && hour < 12) return 0;
		if (hour >= 12 && hour < 17) return 1;
		if (hour >= 17 && hour < 22) return 2;
		return 3;
	}
	
	/**
	 * A thunderstorm takes priority and returns 3. Otherwise the result is 1 for rain, 2 for hail
	 * and -1 for neither.
	 */
	public static int getTypeIndex(MomentWeather f) {
		Precipitation p = f.sky.precipitation;
		int r = p.isRain() ? 1: p.isHail() ? 2 : -1;
		return f.sky.thunderstorm.have() ? 3 : r;
	}
	
	public MomentWeather getDominantWeather() {
		return weathers[3];
	}
	
	public MomentWeather getMainWeather() {
		return weathers[0];
	}
}

package yo.notification.rain;

import rs.lib.core.RsError;
import rs.lib.mp.time.DateUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

class RainForecastResult {
	public RsError error;

	public MomentWeather [] moments = new MomentWeather[4];
	public long[] times = new long[4];

	public void resetTimes() {
		times = new long[4];
	}

	public void setFirstMoment(MomentWeather moment) {
		moments[0] = moment;
	}
	
	/**
	 * Hours 5–11 give 0, 12–16 give 1, 17–21 give 2; any other hour, e.g. 23 or 4, gives 3.
	 */
	public static int dayPartIndex(long time) {
		int hour = DateUtil.getHour(time);
		if (hour >= 5 && hour < 12) return 0;
		if (hour >= 12 && hour < 17) return 1;
		if (hour >= 17 && hour < 22) return 2;
		return 3;
	}
	
	public static int precipitationKind(MomentWeather f) {
		Precipitation p = f.sky.precipitation;
		int r = p.isRain() ? 1: p.isHail() ? 2 : -1;
		// A thunderstorm overrides the precipitation kind, giving 3 even without rain.
		return f.sky.thunderstorm.have() ? 3 : r;
	}
	
	public MomentWeather getLastMoment() {
		return moments[3];
	}
	
	public MomentWeather getFirstMoment() {
		return moments[0];
	}
}

/*
 * Holds the string codes for cloud, precipitation, intensity, mist and source values, and picks
 * one weather interval to stand for a list of them. The picker scores each interval with
 * getPriority: a thunderstorm scores 3, and otherwise getPrecipPriority scores the precipitation
 * mode. Ties are broken with WeatherUtil.compareIntensity. The class keeps no mutable state, and
 * the static picker reaches the private getPriority through INSTANCE.
 */
package yo.lib.model.weather.model;

import java.util.List;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;

public final class Cwf {
    public static final String CLOUDS_CLEAR = "clear";
    public static final String CLOUDS_FAIR = "fair";
    public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
    public static final String CLOUDS_OVERCAST = "overcast";
    public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
    public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
    public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
    public static final String INTENSITY_HEAVY = "heavy";
    public static final String INTENSITY_LIGHT = "light";
    public static final String INTENSITY_REGULAR = "regular";
    public static final String INTENSITY_UNKNOWN = "unknown";
    public static final String MIST_FOG = "fog";
    public static final String MIST_HAZE = "haze";
    public static final String PRECIP_HAIL = "hail";
    public static final String PRECIP_NO = "no";
    public static final String PRECIP_RAIN = "rain";
    public static final String PRECIP_SNOW = "snow";
    public static final String SOURCE_PWS = "pws";
    public static final Cwf INSTANCE = new Cwf();
    public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000;

    private Cwf() {
    }

    // Rain and hail outrank any other precipitation mode.
    public static final int getPrecipPriority(String mode) {
        if (mode != null) {
            // The hash only chooses a branch, and equals then confirms the exact string. Any other
            // mode, including one whose hash collides, falls through to 1.
            int hashCode = mode.hashCode();
            if (hashCode != 3194844) {
                if (hashCode == 3492756 && mode.equals("rain")) {
                    return 2;
                }
            } else if (mode.equals(PRECIP_HAIL)) {
                return 2;
            }
        }
        return 1;
    }

    private final int getPriority(MomentWeather momentWeather) {
        // A thunderstorm scores 3 whatever the precipitation is, so a storm interval beats any
        // interval without one.
        return momentWeather.sky.thunderstorm.have() ? 3 : getPrecipPriority(momentWeather.sky.precipitation.mode);
    }

    // A higher priority wins; on equal priority, the stronger precipitation wins.
    public static final WeatherInterval pickWeatherIntervalByPriorityAndIntensity(List<WeatherInterval> intervals) {
        // An empty list breaks the precondition and throws IllegalStateException. A single element
        // is returned without being scored.
        if (!(!intervals.isEmpty())) {
            throw new IllegalStateException("List empty".toString());
        } else if (intervals.size() == 1) {
            return intervals.get(0);
        } else {
            int size = intervals.size();
            WeatherInterval weatherInterval = null;
            // The first element is always taken. A later candidate replaces it if it scores
            // strictly higher. On a tie, it replaces it only when the current pick has rain, snow
            // or hail and compareIntensity ranks the current intensity below the candidate's.
            // Example: rain, then thunderstorm, then rain gives the storm, because 3 beats 2 and
            // the last rain's 2 does not exceed 3.
            for (int i = 0; i < size; i++) {
                WeatherInterval candidate = intervals.get(i);
                if (weatherInterval != null) {
                    int priority = INSTANCE.getPriority(weatherInterval.getWeather());
                    int candidatePriority = INSTANCE.getPriority(candidate.getWeather());
                    boolean hasPrecipitation = weatherInterval.getWeather().sky.precipitation.isRain() || weatherInterval.getWeather().sky.precipitation.isSnow() || weatherInterval.getWeather().sky.precipitation.isHail();
                    if (candidatePriority == priority && hasPrecipitation && WeatherUtil.compareIntensity(weatherInterval.getWeather().sky.precipitation.intensity, candidate.getWeather().sky.precipitation.intensity) < 0) {
                        weatherInterval = candidate;
                    }
                    // After a tie-break swap the scores were equal, so this continue keeps the
                    // swapped-in candidate.
                    if (candidatePriority <= priority) {
                        continue;
                    }
                }
                weatherInterval = candidate;
            }
            if (weatherInterval != null) {
                return weatherInterval;
            }
            throw new NullPointerException();
        }
    }
}

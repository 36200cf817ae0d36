/*
 * Reads a weather interval's temperature as a boxed Float, turning a NaN reading into null so
 * callers can tell a missing value from a number.
 */
package yo.notification.temperatureleap;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

public final class IntervalTemperatureKt {

    /**
     * The NaN check comes first, so a NaN never reaches Float.valueOf.
     */
    private final static Float readTemperature(WeatherInterval wi) {
        YoNumber temperature = wi.getWeather().temperature;
        if(temperature.isNan()) {
            return null;
        }


        return Float.valueOf(temperature.getValue());

    }

    /**
     * Returns the interval's temperature, or null when it is not a number.
     */
    @org.jetbrains.annotations.Nullable
    public static final Float getTemperature(WeatherInterval wi) {
        return readTemperature(wi);
    }
}

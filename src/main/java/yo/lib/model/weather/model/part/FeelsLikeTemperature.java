/*
 * Computes a feels-like temperature in validate, from the temperature, humidity and wind objects
 * passed to the constructor. A custom value, when provided, overrides any computed one. Otherwise
 * the temperature decides the formula: wind chill at 10 or below, a heat index at 20 or above, and
 * the raw temperature in between. safeValue holds the raw temperature while an input is missing
 * and the computed result once one exists.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.FloatCompanionObject;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

public final class FeelsLikeTemperature extends YoNumber {
    private static final float MAX_WIND_CHILL_TEM = 10.0f;
    private static final float MIN_HEAT_INDEX_TEM = 20.0f;
    private static final float MIN_HUMIDITY_PERCENT = 40.0f;
    private static final float MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8f;
    public static final Companion Companion = new Companion();
    private final YoNumber customValue;
    private final YoNumber humidity;
    private final YoNumber temperature;
    /**
     * Starts as NaN. It stays at the raw temperature when validate returns early because wind or
     * humidity has an error.
     */
    public float safeValue;
    private final Wind wind;

    public static final class Companion {
        private Companion() {
        }
    }

    public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.wind = wind;
        this.customValue = new YoNumber();
        this.safeValue = FloatCompanionObject.INSTANCE.getNaN();
    }

    /**
     * Returns the raw temperature below 20 or when humidity is under 40 percent. Humidity is read
     * as a fraction and scaled by 100 for that check.
     */
    private final float computeHeatIndex() {
        float value = this.temperature.getValue();
        float humidityValue = this.humidity.getValue();
        float humidityPercent = 100 * humidityValue;
        float minTemperature = MIN_HEAT_INDEX_TEM;
        if (value < minTemperature) {
            return value;
        }
        if (humidityPercent < MIN_HUMIDITY_PERCENT) {
            return value;
        }
        // Below 27 degrees a linear formula on vapour pressure is used. Example: 25 degrees at 0.6
        // gives a vapour pressure near 18.95 and a result near 25.6.
        if (value < 27) {
            double celsius = (double) value;
            double relativeHumidity = (double) humidityValue;
            Double.isNaN(relativeHumidity);
            Double.isNaN(celsius);
            Double.isNaN(celsius);
            double vaporPressure = relativeHumidity * 6.105d * Math.exp((17.27d * celsius) / (celsius + 237.7d));
            double roundedVaporPressure = (double) ((float) vaporPressure);
            Double.isNaN(roundedVaporPressure);
            Double.isNaN(celsius);
            Double.isNaN(roundedVaporPressure);
            return (float) ((0.567d * celsius) + (roundedVaporPressure * 0.393d) + 3.94d);
        }
        // Rothfusz regression, evaluated in Fahrenheit
        double celsius = (double) value;
        Double.isNaN(celsius);
        Double.isNaN(celsius);
        // Example: 30 degrees is 86 Fahrenheit, and at 70 percent the regression gives about 95.1
        // Fahrenheit. That converts back to about 35.0.
        double fahrenheit = (double) ((float) ((celsius * 1.8d) + ((double) 32)));
        double rh = (double) humidityPercent;
        Double.isNaN(rh);
        Double.isNaN(fahrenheit);
        Double.isNaN(rh);
        double linearTerms = (-42.379d) + (2.04901523d * fahrenheit) + (10.14333127d * rh) + ((-0.22475541d) * fahrenheit * rh);
        double thousandth = Math.pow(10.0d, -3.0d);
        double tSquaredCoefficient = 6.83783d;
        double tSquared = Math.pow(fahrenheit, 2.0d);
        Double.isNaN(tSquaredCoefficient);
        double withTSquared = linearTerms - (thousandth * tSquaredCoefficient * tSquared);
        double hundredth = Math.pow(10.0d, -2.0d);
        double rhSquaredCoefficient = 5.481717d;
        double rhSquared = Math.pow(rh, 2.0d);
        Double.isNaN(rhSquaredCoefficient);
        double withRhSquared = withTSquared - (hundredth * rhSquaredCoefficient * rhSquared);
        double tSquaredRhScale = Math.pow(10.0d, -3.0d);
        double tSquaredRhCoefficient = 1.22874d;
        Double.isNaN(rh);
        double tSquaredForRh = Math.pow(fahrenheit, 2.0d);
        Double.isNaN(tSquaredRhCoefficient);
        double withTSquaredRh = withRhSquared + (tSquaredRhScale * tSquaredRhCoefficient * tSquaredForRh * rh);
        double tenThousandth = Math.pow(10.0d, -4.0d);
        double tRhSquaredCoefficient = 8.5282d;
        double rhSquaredForT = Math.pow(rh, 2.0d);
        Double.isNaN(tRhSquaredCoefficient);
        Double.isNaN(fahrenheit);
        double millionth = Math.pow(10.0d, -6.0d);
        double tSquaredLast = Math.pow(fahrenheit, 2.0d);
        double rhSquaredLast = Math.pow(rh, 2.0d);
        double heatIndexF = (withTSquaredRh + (tenThousandth * tRhSquaredCoefficient * fahrenheit * rhSquaredForT)) - (millionth * 1.99d * tSquaredLast * rhSquaredLast);
        double heatIndexOffset = (double) (((float) heatIndexF) - 32);
        Double.isNaN(heatIndexOffset);
        return (float) (heatIndexOffset / 1.8d);
    }

    private final float computeWindChill() {
        float windChill;
        float value = this.temperature.getValue();
        // Gust speed is used when it is present and falls back to the sustained speed when it is
        // NaN. The factor 3.6 turns each speed unit per second into units per hour divided by
        // 1000.
        float windSpeed = this.wind.gustsSpeed.getValue();
        if (Float.isNaN(windSpeed)) {
            windSpeed = this.wind.speed.getValue();
        }
        float speedKph = (Math.abs(windSpeed) / 1000) * 3600;
        float maxTemperature = MAX_WIND_CHILL_TEM;
        if (value > maxTemperature) {
            return value;
        }
        // The raw temperature is returned above 10 degrees or at 4.8 or less.
        if (speedKph <= MIN_WIND_CHILL_WIND_SPEED_KPH) {
            return value;
        }
        double celsius = (double) value;
        double speed = (double) speedKph;
        Double.isNaN(speed);
        double baseTerms = (0.6215d * celsius) + 13.12d - (Math.pow(speed, 0.16d) * 11.37d);
        Double.isNaN(celsius);
        Double.isNaN(speed);
        // Example: 0 degrees with a speed of 5 gives 18, and 18 raised to 0.16 is about 1.588. The
        // result is 13.12 minus 11.37 times 1.588, about -4.9.
        windChill = (float) (baseTerms + (0.3965d * celsius * Math.pow(speed, 0.16d)));
        return windChill;
    }

    @Override
    public void clear() {
        super.clear();
        // The custom value is cleared as well, so a later validate falls back to computing.
        this.customValue.clear();
    }

    public final YoNumber getCustomValue() {
        return this.customValue;
    }

    /**
     * Copies the number fields and the custom value. The linked temperature, humidity and wind are
     * not replaced.
     */
    public final void setContent(FeelsLikeTemperature feelsLikeTemperature) {
        super.setNumber(feelsLikeTemperature);
        this.customValue.setNumber(feelsLikeTemperature.customValue);
    }

    public final void validate() {
        // Starts as "notProvided" with a NaN value. Each early return below leaves it in that
        // state.
        this.error = "notProvided";
        setValue(FloatCompanionObject.INSTANCE.getNaN());
        // A provided custom value wins outright, and its error and source are copied along with
        // it.
        if (this.customValue.isProvided()) {
            setValue(this.customValue.getValue());
            YoDataEntity customEntity = this.customValue;
            String customError = customEntity.error;
            this.error = customError;
            this.source = customEntity.source;
            return;
        }
        YoNumber temperature = this.temperature;
        if (temperature.error == null) {
            float value = temperature.getValue();
            this.safeValue = value;
            if (value <= 10.0f) {
                // Only the sustained speed's error is checked here, even though computeWindChill
                // may use gusts.
                if (this.wind.speed.error == null) {
                    value = computeWindChill();
                } else {
                    return;
                }
            } else if (value >= 20.0f) {
                if (this.humidity.error == null) {
                    value = computeHeatIndex();
                } else {
                    return;
                }
            }
            // In the computed path the source is not set.
            setValue(value);
            this.safeValue = value;
            this.error = null;
        }
    }
}

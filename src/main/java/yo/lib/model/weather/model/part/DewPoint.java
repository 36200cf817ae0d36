/*
 * Derives a dew point from a temperature number and a humidity number that the caller supplies.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

public final class DewPoint extends YoNumber {
    private final YoNumber myHumidity;
    private final YoNumber myTemperature;

    public DewPoint(YoNumber myTemperature, YoNumber myHumidity) {
        this.myTemperature = myTemperature;
        this.myHumidity = myHumidity;
    }

    // Magnus approximation; humidity is a fraction.
    private final float computeDewPoint(float temperature, float humidity) {
        float coefA = (float) 17.271d;
        float coefB = (float) 237.7d;
        float gamma = (float) (((coefA * temperature) / (temperature + coefB)) + Math.log((double) humidity));
        return (gamma * coefB) / (coefA - gamma);
    }

    /**
     * The error stays "notProvided" unless both inputs are free of errors. When they are, the
     * value is computed and the source is copied from the temperature.
     */
    public final void validate() {
        this.error = "notProvided";
        if (this.myTemperature.error == null && this.myHumidity.error == null) {
            setValue(computeDewPoint(this.myTemperature.getValue(), this.myHumidity.getValue()));
            this.error = null;
            this.source = this.myTemperature.source;
        }
    }
}

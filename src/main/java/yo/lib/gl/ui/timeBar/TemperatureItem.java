/*
 * A plain value pair that the time bar fills and reads; it holds no logic and checks nothing.
 */
package yo.lib.gl.ui.timeBar;

/**
 * A temperature label to show on the time bar: its value and the x where it is centred.
 */
public class TemperatureItem {
    public float temperature;
    public float x;

    public TemperatureItem(float temperature, float x) {
        this.temperature = temperature;
        this.x = x;
    }
}

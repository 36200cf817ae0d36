/*
 * Mutable, so anyone holding the same instance sees a moved time.
 */
package yo.widget.forecast.cell;

/**
 * The GMT time of one time bar cell. ForecastBuilder may move it to the start of rain inside the
 * cell's window.
 */
public class TimePoint {
    public long time;
}

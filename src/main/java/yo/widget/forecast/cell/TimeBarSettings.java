/*
 * A plain holder that ForecastPresenter fills for ForecastBuilder; the presenter keeps cellCount
 * at 2 or more.
 */
package yo.widget.forecast.cell;

/**
 * Shape of the time bar row that ForecastBuilder fills: the most cells that fit, the row height in
 * px and the layout of one cell.
 */
public class TimeBarSettings {
    public int cellCount;
    public int rowHeight;
    public int cellLayoutId;
}

package yo.widget.forecast.cell;

/**
 * Per-cell configuration slot of a forecast cell source; nothing is configured per cell yet.
 */
public class ForecastCellConfig {
}

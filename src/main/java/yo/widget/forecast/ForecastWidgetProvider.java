/*
 * Receives the forecast widget's cell-tap broadcasts; its behavior comes from WidgetProvider with
 * 3.
 */
package yo.widget.forecast;

import yo.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {

	public ForecastWidgetProvider() {
		super(3);
	}
}

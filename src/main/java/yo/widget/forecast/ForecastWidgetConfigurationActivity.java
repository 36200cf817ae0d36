/*
 * Configuration screen for the forecast widget, built on WidgetConfigurationActivity with 3, with
 * controls shown by default.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ForecastWidgetConfigurationActivity() {
		super(3);
		WidgetConfig config = new WidgetConfig();
		config.showControls = true;
		this.setSettings(config);
	}
}

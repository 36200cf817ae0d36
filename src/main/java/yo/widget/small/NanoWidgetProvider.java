package yo.widget.small;

import yo.widget.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
	/**
	 * The 2 must match NanoWidgetConfigurationActivity.
	 */
	public NanoWidgetProvider() {
		super(2);
	}
}

/*
 * Widget provider that passes kind 1 to the base WidgetProvider.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
	public MiniWidgetProvider() {
		super(1);
	}
}

/*
 * Widget provider that passes 6 to WidgetProvider, the same value its configuration activity uses.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public class ClockSmallWidgetProvider extends WidgetProvider {
    public ClockSmallWidgetProvider() {
        super(6);
    }

}

package yo.widget.clock;

import yo.widget.WidgetProvider;

public class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        // Uses 5, the same value ClockWidgetConfigurationActivity passes.
        super(5);
    }

}

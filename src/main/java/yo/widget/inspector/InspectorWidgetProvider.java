/*
 * App widget provider for inspector widgets; it passes 4 to WidgetProvider.
 */
package yo.widget.inspector;

import yo.widget.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        super(4);
    }
}

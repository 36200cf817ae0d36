/*
 * Configuration screen for inspector widgets; it passes 4 to the base activity, enables the
 * controls option, and enables fonts only above API 16.
 */
package yo.widget.inspector;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurationActivity;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        WidgetConfig ss = new WidgetConfig();
        ss.showControls = true;
        ss.showFonts = android.os.Build.VERSION.SDK_INT > 16;
        setSettings(ss);
    }
}

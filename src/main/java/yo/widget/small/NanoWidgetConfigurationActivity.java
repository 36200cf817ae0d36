/*
 * Configuration screen that passes kind 2 to the base activity and shows font options only above
 * API 16.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurationActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public NanoWidgetConfigurationActivity() {
		super(2);
		WidgetConfig settings = new WidgetConfig();
		settings.showFonts = Build.VERSION.SDK_INT > 16;
        setSettings(settings);
    }
}

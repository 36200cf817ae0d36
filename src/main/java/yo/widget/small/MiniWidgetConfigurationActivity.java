/*
 * Configuration screen that passes kind 1 to the base activity and shows font options only above
 * API 16.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurationActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public MiniWidgetConfigurationActivity() {
		super(1);
		WidgetConfig settings = new WidgetConfig();
		settings.showFonts = Build.VERSION.SDK_INT > 16;
        setSettings(settings);
    }
}

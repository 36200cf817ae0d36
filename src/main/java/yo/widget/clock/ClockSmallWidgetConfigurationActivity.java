/*
 * Sets up the configuration screen with base value 6, the value ClockSmallWidgetProvider also
 * passes, showing controls and offering fonts only on API 17 and later.
 */
package yo.widget.clock;

import android.os.Build;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurationActivity;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public ClockSmallWidgetConfigurationActivity() {
        super(6);
        WidgetConfig config = new WidgetConfig();
        config.showControls = true;
        config.showFonts = Build.VERSION.SDK_INT > 16;
        setSettings(config);
    }

}

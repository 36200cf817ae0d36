package yo.widget.clock;

import android.os.Build;

import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurationActivity;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public ClockWidgetConfigurationActivity() {
        // Uses 5 to match ClockWidgetProvider; fonts are offered only above API 16.
        super(5);
        WidgetConfig config = new WidgetConfig();
        config.showControls = true;
        config.showFonts = Build.VERSION.SDK_INT > 16;
        setSettings(config);
    }

}

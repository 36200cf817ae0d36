/*
 * Controller for the kind 1 weather widget. It supplies fixed view ids and picks a bold or regular
 * layout from the style. It also keeps an orientation listener on the host from construction until
 * its resources are released. The base class does the drawing.
 */
package yo.widget.small;

import android.content.Context;
import android.os.Bundle;

import yo.app.R;
import yo.host.YoHost;
import yo.widget.WidgetInfo;

public class MiniWidgetController extends WeatherWidgetController {

    /**
     * On orientation change it resets the ids, recomputes the width used for font fitting, then
     * redraws, so the redraw sees current values.
     */
    private final YoHost.OrientationListener themeListener = (value) -> {
        applyMiniIds();
        updateLayout(getWidgetOptions());
        updateViews();
    };

    public MiniWidgetController(Context context, WidgetInfo info) {
        super(context, info, "MiniWidgetController");
        applyMiniIds();
        YoHost.getInstance().addOrientationListener(themeListener);
    }

    private void applyMiniIds() {
        ViewIds ids = new ViewIds();
        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        setIds(ids);
    }

    @Override
    protected int updateRemoteViews() {
        if (getStyle().boldFont) {
            return R.layout.mini_widget_layout_bold;
        }
        return R.layout.mini_widget_layout;
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        // Ids are reset before super, because the base handler redraws and reads them.
        applyMiniIds();
        super.onOptionsChanged(options);
    }

    @Override
    protected void releaseSubclassResources() {
        // Removes the listener added in the constructor, then lets the base class remove its own
        // listeners.
        YoHost.getInstance().removeOrientationListener(themeListener);
        super.releaseSubclassResources();
    }
}

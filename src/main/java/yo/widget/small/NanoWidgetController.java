/*
 * Controller for the kind 2 weather widget. It switches between a normal and a taller layout from
 * the widget's current height, each with a bold variant. The tall flag lives in the ViewIds
 * object, so it is recomputed whenever ids are rebuilt: at construction, on option changes and on
 * orientation changes. The base class then redraws with the chosen layout.
 */
package yo.widget.small;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import yo.app.R;
import yo.host.YoHost;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;

public class NanoWidgetController extends WeatherWidgetController {

    /**
     * Rebuilds the ids and the layout width on orientation change, since both depend on orientation.
     */
    private final YoHost.OrientationListener themeListener = (value) -> {
        applyNanoIds();
        updateLayout(getWidgetOptions());
        updateViews();
    };

    public NanoWidgetController(Context context, WidgetInfo info) {
        super(context, info, "NanoWidgetController");
        applyNanoIds();
        YoHost.getInstance().addOrientationListener(themeListener);
    }

    /**
     * Builds ids and sets tallLayout from the height in dp. It uses the stored widget size when
     * there is one, otherwise the options bundle. Portrait reads maxHeight and landscape reads
     * minHeight. For example, a portrait maxHeight of 70 sets tall (70 >= 68), while a landscape
     * minHeight of 60 does not. Below API 16 the flag stays false.
     */
    private void applyNanoIds() {
        ViewIds ids = new ViewIds();
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle options = getWidgetOptions();
            WidgetOptions op = new WidgetOptions(options);
            if (getWidgetSize() != null) {
                op = getWidgetSize();
            }
            boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int h = isPortrait ? op.maxHeight : op.minHeight;
            if (h >= 68) {
                ids.tallLayout = true;
            }
        }
        ids.backgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        setIds(ids);
    }

    @Override
    protected int updateRemoteViews() {
        boolean bold = getStyle().boldFont;
        int id = (bold) ? R.layout.nano_widget_layout_bold : R.layout.nano_widget_layout;
        if (getIds() != null && getIds().tallLayout) {
            id = R.layout.nano_widget_layout_58;
            if (bold) {
                id = R.layout.nano_widget_layout_58_bold;
            }
        }
        return id;
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        // Recomputes the tall flag from the new options before super redraws with it.
        applyNanoIds();
        super.onOptionsChanged(options);
    }

    @Override
    protected void releaseSubclassResources() {
        // Removes the orientation listener added in the constructor, then releases the base
        // listeners.
        YoHost.getInstance().removeOrientationListener(themeListener);
        super.releaseSubclassResources();
    }
}

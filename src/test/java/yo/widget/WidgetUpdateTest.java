package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import rs.lib.core.Debug2;
import server.Gazetteer;
import server.StandInServer;
import server.WeatherModel;
import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.small.MiniWidgetProvider;

/**
 * A mini widget placed on the home screen: the system asks its provider for an update through
 * AppWidgetManager; the user taps its refresh button, and it then shows the home place and the
 * temperature that the stand-in server gives for it, as its own weather model holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter writer = new FileWriter(options)) {
            writer.write(new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl())).toString());
        }
        Debug2.useBetaServer = true;
    }

    @After
    public void tearDown() {
        Debug2.useBetaServer = false;
        server.stop();
    }

    private static String shownText(ShadowAppWidgetManager shadow, int widgetId, int viewId) {
        TextView view = shadow.getViewFor(widgetId).findViewById(viewId);
        return view == null ? "" : view.getText().toString();
    }

    private static void waitWithTime(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ModelTestEnv.idleFor(10);
        }
    }

    @Test
    public void miniWidgetShowsHomePlaceAndTemperature() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        Gazetteer.Place place = server.getGazetteer().byId("2147714");
        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        manager.selectHomeLocation(infoTask.getInfo());
        manager.apply();
        ModelTestEnv.waitFor(() -> manager.resolveHomeId().equals(infoTask.getInfo().getId()));

        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager shadow = Shadows.shadowOf(widgets);
        int widgetId = shadow.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        ModelTestEnv.waitFor(() -> host.getWidgetUpdater().getController(widgetId) != null);
        WidgetController controller = host.getWidgetUpdater().getController(widgetId);
        CurrentWeather current = controller.getWidgetData().getLocation().weather.current;
        // The user taps the widget's refresh button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("yo.widget.ACTION_REFRESH")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("extra_widget_id", widgetId));
        // The widget ends its refresh animation on a whole interval, a delayed post: the main
        // looper's time has to run on, as on a device.
        waitWithTime(() -> current.have() && shownText(shadow, widgetId, R.id.location_name).startsWith(place.name)
                && shownText(shadow, widgetId, R.id.temperature).equals(WeatherUtil.formatTemperature(controller.getWidgetData().getMomentModel().weather, false)));

        WeatherModel expected = new WeatherModel(place, current.getUpdateTime());
        assertEquals(expected.temperature, current.weather.temperature.getValue(), 0.01);
        View view = shadow.getViewFor(widgetId);
        TextView name = view.findViewById(R.id.location_name);
        TextView temperature = view.findViewById(R.id.temperature);
        assertNotNull(name);
        String shown = temperature.getText().toString();
        assertEquals(WeatherUtil.formatTemperature(controller.getWidgetData().getMomentModel().weather, false), shown);
        // Shown in the unit system of the locale: Celsius or Fahrenheit.
        long celsius = Math.abs(Math.round(expected.temperature));
        long fahrenheit = Math.abs(Math.round(expected.temperature * 9 / 5 + 32));
        assertTrue(shown, shown.contains(String.valueOf(celsius)) || shown.contains(String.valueOf(fahrenheit)));
    }
}

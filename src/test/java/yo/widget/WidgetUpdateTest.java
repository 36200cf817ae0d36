/*
 * Puts each widget provider through Robolectric's ShadowAppWidgetManager, with weather served by
 * the rule's server. selectHome makes a server place the home location. assertWidgetShowsHome
 * creates a widget and waits for the host's widget updater to give it a controller. It then
 * broadcasts the refresh action for that id and polls the rendered views until the place name and
 * the formatted temperature show. waitWithTime runs the main looper in 10 ms steps against a 15 s
 * wall clock. The last two tests cover a nano widget's text size across a turn and the mini
 * widget's configuration activity.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import server.Gazetteer;
import server.WeatherModel;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * Each widget kind placed on the home screen: the system asks its provider for an update through
 * AppWidgetManager; the user taps its refresh button, and it then shows the home place, the
 * temperature that the stand-in server gives for it and the weather icon, as its own weather model
 * holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    private static void waitWithTime(BooleanSupplier condition) {
        // The deadline is 15000 ms of wall-clock time. The condition is checked before each idle,
        // so a condition that is already true returns at once, and a timeout throws
        // AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each miss advances the looper by 10 ms through ModelTestEnv.idleFor, so delayed
            // posts get to run.
            ModelTestEnv.idleFor(10);
        }
    }

    /**
     * The user makes the stand-in's place the home: a widget's "#home" then resolves to it.
     */
    private Gazetteer.Place selectHome(YoHost host) {
        ModelTestEnv.waitFor(host::isLoadFinished);
        // The place comes from the server's gazetteer by id, and its name is what the widgets are
        // later expected to show.
        Gazetteer.Place place = standIn.server.getGazetteer().byId("2147714");
        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        manager.selectHomeLocation(infoTask.getInfo());
        manager.apply();
        // apply alone is not relied on: the wait holds until resolveHomeId returns the downloaded
        // location's id.
        ModelTestEnv.waitFor(() -> manager.resolveHomeId().equals(infoTask.getInfo().getId()));
        return place;
    }

    /**
     * The text of the visible one of the given views (the clock shows the place beside or below it).
     */
    private static String shownText(View root, int... viewIds) {
        // Returns the text of the first view, in the order given, that exists and is VISIBLE;
        // otherwise it returns an empty string, so the startsWith and equals checks fail until the
        // views show.
        for (int id : viewIds) {
            TextView view = root.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) return view.getText().toString();
        }
        return "";
    }

    /**
     * Places a widget of the given kind on the home screen (AppWidgetManager asks its provider for
     * an update), the user taps its refresh button, and its views come to show the home place and
     * the temperature and weather icon that the widget's model holds, with the stand-in's
     * temperature for the place.
     */
    private void assertWidgetShowsHome(Class<? extends AppWidgetProvider> provider, int layoutId) {
        YoHost host = YoHost.geti();
        Gazetteer.Place place = selectHome(host);
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager shadow = Shadows.shadowOf(widgets);
        // createWidget gives the widget a new id. The host's updater makes its controller later,
        // hence the wait before reading it.
        int widgetId = shadow.createWidget(provider, layoutId);
        ModelTestEnv.waitFor(() -> host.getWidgetUpdater().getController(widgetId) != null);
        WidgetController controller = host.getWidgetUpdater().getController(widgetId);
        // The model and weather objects are taken before the refresh; the wait below polls these
        // same objects.
        MomentModel model = controller.getWidgetData().getMomentModel();
        CurrentWeather current = controller.getWidgetData().getLocation().weather.current;
        // The user taps the widget's refresh button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("yo.widget.ACTION_REFRESH")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("extra_widget_id", widgetId));
        // The widget ends its refresh animation on a whole interval, a delayed post: the main
        // looper's time has to run on, as on a device.
        waitWithTime(() -> current.have() && shownText(shadow.getViewFor(widgetId), R.id.location_name, R.id.location_name_below).startsWith(place.name)
                && shownText(shadow.getViewFor(widgetId), R.id.temperature).equals(WeatherUtil.formatTemperature(model.weather, false)));

        // The expected weather uses the place and the update time of the received weather, so the
        // temperatures must agree within 0.01.
        WeatherModel expected = new WeatherModel(place, current.getUpdateTime());
        assertEquals(expected.temperature, current.weather.temperature.getValue(), 0.01);
        View view = shadow.getViewFor(widgetId);
        String shown = shownText(view, R.id.temperature);
        // Shown in the unit system of the locale: Celsius or Fahrenheit.
        long celsius = Math.abs(Math.round(expected.temperature));
        long fahrenheit = Math.abs(Math.round(expected.temperature * 9 / 5 + 32));
        assertTrue(shown, shown.contains(String.valueOf(celsius)) || shown.contains(String.valueOf(fahrenheit)));
        ImageView icon = view.findViewById(R.id.weather_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon index is picked for the model's weather and day or night. The assertion takes
        // the icons of a set to have consecutive resource ids starting at the one WidgetUtils
        // returns.
        int index = controller.getWidgetData().getIconPicker().pickForDayTime(model.weather, model.isNight());
        assertEquals(WidgetUtils.getIconResource(controller.getStyle().getIconSet()) + index,
                Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void miniWidgetShowsHomePlaceAndTemperature() {
        // The six kind tests differ only in provider class and layout.
        assertWidgetShowsHome(MiniWidgetProvider.class, R.layout.mini_widget_layout);
    }

    @Test
    public void nanoWidgetShowsHomePlaceAndTemperature() {
        assertWidgetShowsHome(NanoWidgetProvider.class, R.layout.nano_widget_layout);
    }

    @Test
    public void forecastWidgetShowsHomePlaceAndTemperature() {
        assertWidgetShowsHome(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
    }

    @Test
    public void inspectorWidgetShowsHomePlaceAndTemperature() {
        assertWidgetShowsHome(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
    }

    @Test
    public void clockWidgetShowsHomePlaceAndTemperature() {
        assertWidgetShowsHome(ClockWidgetProvider.class, R.layout.clock_widget_layout);
    }

    @Test
    public void smallClockWidgetShowsHomePlaceAndTemperature() {
        assertWidgetShowsHome(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout);
    }


    /**
     * A small widget that the home screen makes narrow in portrait and wide in landscape: once the
     * user turns the phone, its temperature has the size that fits the landscape width, the same
     * as when the home screen then reports the widget's size again.
     */
    @Test
    public void nanoWidgetFitsItsTemperatureToTheWidthAfterTheUserTurnsThePhone() {
        YoHost host = YoHost.geti();
        selectHome(host);
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = Shadows.shadowOf(widgets);
        int widgetId = shadow.createWidget(NanoWidgetProvider.class, R.layout.nano_widget_layout);
        ModelTestEnv.waitFor(() -> host.getWidgetUpdater().getController(widgetId) != null);
        Bundle size = new Bundle();
        // Under AppWidgetManager's size convention, the minimum width is the portrait width and
        // the maximum is the landscape width: 40 dp narrow, 200 dp wide, and a height of 58 dp in
        // both.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 40);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 58);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 58);
        widgets.updateAppWidgetOptions(widgetId, size);
        MomentModel model = host.getWidgetUpdater().getController(widgetId).getWidgetData().getMomentModel();
        app.sendBroadcast(new Intent("yo.widget.ACTION_REFRESH").setPackage(app.getPackageName()).putExtra("extra_widget_id", widgetId));
        // The portrait text size is read only after the refreshed temperature shows.
        waitWithTime(() -> model.weather.have && shownText(shadow.getViewFor(widgetId), R.id.temperature).equals(WeatherUtil.formatTemperature(model.weather, false)));
        float portrait = ((TextView) shadow.getViewFor(widgetId).findViewById(R.id.temperature)).getTextSize();

        // The user turns the phone.
        RuntimeEnvironment.setQualifiers("+land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        waitWithTime(() -> ((TextView) shadow.getViewFor(widgetId).findViewById(R.id.temperature)).getTextSize() != portrait);
        float turned = ((TextView) shadow.getViewFor(widgetId).findViewById(R.id.temperature)).getTextSize();
        // Reporting the same options again must not change the size: it stays at the turned size
        // and still differs from portrait.
        widgets.updateAppWidgetOptions(widgetId, size);
        float reported = ((TextView) shadow.getViewFor(widgetId).findViewById(R.id.temperature)).getTextSize();
        assertNotEquals(portrait, reported, 0.01);
        assertEquals(reported, turned, 0.01);
    }

    /**
     * A new mini widget: the system opens its configuration; the user switches on the bold font and
     * taps Create. The widget settings hold the choice and the widget for the new id, and the
     * widget then shows the home place in its bold layout.
     */
    @Test
    public void miniWidgetConfigurationIsSavedAndApplied() {
        YoHost host = YoHost.geti();
        Gazetteer.Place place = selectHome(host);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager shadow = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        // A home screen inflates the views anew when the widget's layout changes.
        shadow.setAlwaysRecreateViewsDuringUpdate(true);
        // A fixed id is bound to MiniWidgetProvider here, instead of being created, so the
        // configuration activity can be opened for it with EXTRA_APPWIDGET_ID.
        int widgetId = 7;
        shadow.bindAppWidgetId(widgetId, new ComponentName(app, MiniWidgetProvider.class));
        Intent intent = new Intent(app, MiniWidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        MiniWidgetConfigurationActivity activity = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).setup().get();
        // The Create button may not be there right after setup, so the test waits for it.
        ModelTestEnv.waitFor(() -> activity.findViewById(R.id.create_widget_button) != null);
        activity.findViewById(R.id.bold_font).performClick();
        activity.findViewById(R.id.create_widget_button).performClick();

        // Create must finish the activity with RESULT_OK, as the system requires of a widget
        // configuration.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        WidgetSettings settings = host.getModel().getWidgets();
        assertTrue(settings.boldFont);
        // The new widget is stored with providerId 1 and location "#home".
        assertEquals(1, settings.getWidget(widgetId).providerId);
        assertEquals("#home", settings.getWidget(widgetId).locationId);
        waitWithTime(() -> shownText(shadow.getViewFor(widgetId), R.id.location_name).startsWith(place.name));
        TextView name = shadow.getViewFor(widgetId).findViewById(R.id.location_name);
        // The place name must be drawn bold, which shows that the bold layout was applied.
        assertEquals(Typeface.BOLD, name.getTypeface().getStyle());
    }
}

package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.server.config.ServerConfig;
import server.WeatherModel;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;

/**
 * The user opens the location search on the main screen, types a name, gets the suggestions of
 * the stand-in server and taps one: it becomes the app's location (on a first start, its home) and
 * its weather comes from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchPickTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() throws Exception {
        waitWithClock(YoHost.geti()::isLoadFinished);
        // the location search server, as the stand-in's notes say
        ServerConfig.requireInstance().label = standIn.server.getUrl();
    }

    @Test
    public void pickedSuggestionBecomesTheAppsLocationWithItsWeather() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);

        fragment.openSearch();
        LocationSearchPresenter search = fragment.getSearchController();
        waitWithClock(search::isVisible);
        EditText editor = activity.findViewById(R.id.editor);
        editor.setText("Par");
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        waitWithClock(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        waitWithClock(() -> !search.isVisible());
        // no home was known yet, so the search opened as the home search: the pick is the home
        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        assertEquals("#home", manager.getSelectedId());
        assertEquals("gn:2988507", manager.getFixedHomeId());
        Location location = fragment.getViewController().getModel().getLocation();
        CurrentWeather current = location.weather.current;
        waitWithClock(() -> readOn(location.getThreadController(), () -> "gn:2988507".equals(location.getResolvedId()) && current.have()));
        WeatherModel expected = new WeatherModel(standIn.server.getGazetteer().byId("2988507"), readOn(location.getThreadController(), current::getUpdateTime));
        assertEquals(expected.temperature, readOn(location.getThreadController(), () -> current.weather.temperature.getValue()), 0.01);
    }
}

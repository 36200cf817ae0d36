package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
        waitFor(YoHost.geti()::isLoadFinished);
        // the location search server, as the stand-in's notes say
        ServerConfig.requireInstance().label = standIn.server.getUrl();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The app's location lives on the stage thread: it is read there.
     */
    private static <T> T onItsThread(Location location, Supplier<T> read) {
        AtomicReference<Object[]> box = new AtomicReference<>();
        location.getThreadController().postDeferred(() -> {
            box.set(new Object[] {read.get()});
            return Unit.INSTANCE;
        });
        waitFor(() -> box.get() != null);
        return (T) box.get()[0];
    }

    @Test
    public void pickedSuggestionBecomesTheAppsLocationWithItsWeather() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitFor(fragment::isAppReady);

        fragment.openSearch();
        LocationSearchPresenter search = fragment.getSearchController();
        waitFor(search::isVisible);
        EditText editor = activity.findViewById(R.id.editor);
        editor.setText("Par");
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        waitFor(() -> !search.isVisible());
        // no home was known yet, so the search opened as the home search: the pick is the home
        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        assertEquals("#home", manager.getSelectedId());
        assertEquals("gn:2988507", manager.getFixedHomeId());
        Location location = fragment.getViewController().getModel().getLocation();
        CurrentWeather current = location.weather.current;
        waitFor(() -> onItsThread(location, () -> "gn:2988507".equals(location.getResolvedId()) && current.have()));
        WeatherModel expected = new WeatherModel(standIn.server.getGazetteer().byId("2988507"), onItsThread(location, current::getUpdateTime));
        assertEquals(expected.temperature, onItsThread(location, () -> current.weather.temperature.getValue()), 0.01);
    }
}

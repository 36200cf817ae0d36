/*
 * Drives the location search on a freshly built MainActivity. pick types into the search editor,
 * waits for the suggestion list's first row whose title starts with the typed text, and clicks it.
 * The first test relies on the first-start guide having already opened the search. It checks that
 * the pick becomes both the home and the selection, then compares the location's weather with a
 * WeatherModel computed from the gazetteer entry and the same update time. Location state is read
 * only through readOn with the location's thread controller.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
 * the stand-in server (reached through the server address setting) and taps one: it becomes the
 * app's location (on a first start, its home) and its weather comes from the stand-in. A second
 * place picked switches the main screen; a name with no match says so.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchPickTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() throws Exception {
        // Both tests need the host loaded before MainActivity is built.
        waitWithClock(YoHost.geti()::isLoadFinished);
    }

    @Test
    public void twoPickedPlacesSwitchTheMainScreenAndNoMatchSaysSo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        LocationSearchPresenter search = fragment.getSearchController();
        LocationManager manager = YoHost.geti().getModel().getLocationManager();

        // no home was known yet, so the first-start guide opened the home search: the pick is the home
        waitWithClock(search::isVisible);
        pick(activity, "Par");
        waitWithClock(() -> !search.isVisible());
        // The selection is the symbolic #home, while the fixed home holds the picked place's
        // gazetteer id.
        assertEquals("#home", manager.getSelectedId());
        assertEquals("gn:2988507", manager.getFixedHomeId());
        Location location = fragment.getViewController().getModel().getLocation();
        CurrentWeather current = location.weather.current;
        // Waits for both the resolved id and the current weather, since the pick is applied and
        // the weather fetched asynchronously on the location's thread.
        waitWithClock(() -> readOn(location.getThreadController(), () -> "gn:2988507".equals(location.getResolvedId()) && current.have()));
        // The expected model uses the same gazetteer entry and the update time the location
        // recorded, so both sides describe one moment; the temperatures must agree within 0.01.
        WeatherModel expected = new WeatherModel(standIn.server.getGazetteer().byId("2988507"), readOn(location.getThreadController(), current::getUpdateTime));
        assertEquals(expected.temperature, readOn(location.getThreadController(), () -> current.weather.temperature.getValue()), 0.01);

        // the search again, as the menu's "Locations" item opens it
        fragment.openSearch();
        waitWithClock(search::isVisible);
        pick(activity, "Ber");
        waitWithClock(() -> !search.isVisible());
        // The resolved id must move to the second place, which shows the main screen follows the
        // later pick.
        waitWithClock(() -> readOn(location.getThreadController(), () -> "gn:2950159".equals(location.getResolvedId()) && current.have()));

        fragment.openSearch();
        waitWithClock(search::isVisible);
        ((EditText) activity.findViewById(R.id.editor)).setText("Xyz");
        View noResults = activity.findViewById(R.id.no_results_section);
        waitWithClock(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals("Nothing was found for \"Xyz\"", ((TextView) noResults.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void searchSubmittedOpensTheSearchScreenWhoseCloseButtonFollowsTheQuery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        // Again the first-start guide has the search open before anything is typed.
        waitWithClock(fragment.getSearchController()::isVisible);
        EditText editor = activity.findViewById(R.id.editor);
        editor.setText("Paris");
        // Submitting through the IME search action starts an activity for a result instead of
        // picking a suggestion. Robolectric records the intent, and the test builds
        // LocationSearchActivity from it.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;

        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
        SearchView searchView = search.findViewById(R.id.search_view);
        ImageView closeButton = search.findViewById(androidx.appcompat.R.id.search_close_btn);
        // The query arrives through the intent. The close button follows the query: disabled when
        // the query is empty, enabled as soon as there is text.
        assertEquals("Paris", searchView.getQuery().toString());
        searchView.setQuery("", false);
        assertFalse(closeButton.isEnabled());
        searchView.setQuery("Ber", false);
        assertTrue(closeButton.isEnabled());
    }

    /**
     * Waits for a non-empty adapter and a bound first row whose title starts with the text. This
     * keeps a list still showing an earlier query from being clicked; for example, after Ber is
     * typed, a first row left over from the earlier Par query does not match.
     * findViewHolderForAdapterPosition is null until the row is laid out, hence its check before
     * the title is read.
     */
    public static void pick(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editor)).setText(text);
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        waitWithClock(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null
                && String.valueOf(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText()).startsWith(text));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }
}

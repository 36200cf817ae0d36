/*
 * Opens the forecast provider screen after the host has loaded and has the list view's shadow
 * build its rows. It notes the providerId of the second item and clicks that row's radio button.
 * Once the rows are rebuilt, that radio must be checked. After a back press, WeatherManager's
 * provider for "forecast" must equal the noted id.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.weather.WeatherManager;

/**
 * The user opens Settings, Weather, the forecast provider list, taps the radio of a provider and
 * goes back: that provider is the app's forecast provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderListTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() {
        waitWithClock(YoHost.geti()::isLoadFinished);
    }

    @Test
    public void tappedProviderIsStored() {
        ForecastWeatherSettingsActivity activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.provider_list);
        // populateItems has the shadow create the row views, so getChildAt(1) returns a real row.
        Shadows.shadowOf(list).populateItems();
        String picked = ((ProviderItem) list.getAdapter().getItem(1)).providerId;
        list.getChildAt(1).findViewById(R.id.radio_button).performClick();
        // The rows are built again, so the checked state read below comes from rows made after the
        // click.
        Shadows.shadowOf(list).populateItems();
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radio_button)).isChecked());

        // The stored provider is read only after going back, so it may be written when the screen
        // closes.
        activity.onBackPressed();
        assertEquals(picked, WeatherManager.geti().getProviderId("forecast"));
    }
}

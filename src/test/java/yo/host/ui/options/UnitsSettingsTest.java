/*
 * Hosts UnitsPreferencesFragment in a bare AppCompatActivity under the plain Application, so no
 * host load is involved. setUp fixes the timer system, an en-US system locale, the "en" locale and
 * the metric unit system before the fragment is added. Each test chooses a value as a user would,
 * pauses the activity, and then reads UnitManager. tearDown idles the main looper so that work
 * posted during a test runs before the next test starts.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.units.UnitManager;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.TimerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitsSettingsTest {
    private ActivityController<AppCompatActivity> controller;
    private UnitsSettingsActivity.UnitsPreferencesFragment fragment;

    @Before
    public void setUp() {
        TimerTest.initSystem();
        LocaleManager.INSTANCE.setOurSystemLocale("en-US");
        LocaleManager.setLocale("en");
        // Metric is set before the screen is built, which is why the temperature preference is
        // expected to start at "c".
        UnitManager.getInstance().setUnitSystem("metric");
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        fragment = new UnitsSettingsActivity.UnitsPreferencesFragment();
        // commitNow adds the fragment synchronously, so its preferences can be found as soon as
        // setUp returns.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void tearDown() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the preference's change listener first and stores the value only if the listener
     * accepts it.
     */
    private void choose(String key, String value) {
        ListPreference preference = fragment.findPreference(key);
        if (preference.callChangeListener(value)) preference.setValue(value);
    }

    @Test
    public void choosingATemperatureUnitIsReadBackAfterTheScreenCloses() {
        ListPreference temperature = fragment.findPreference("temperature");
        assertEquals("c", temperature.getValue());

        choose("temperature", "f");
        // The pause comes before any read, so the values are checked as they stand after the
        // screen stops being active.
        controller.pause();

        UnitManager units = UnitManager.getInstance();
        // Changing a single aspect moves the current system to the region "custom".
        assertEquals("custom", units.getCurrentSystem().getRegion());
        assertEquals("f", units.getCurrentSystem().getUnit("temperature"));
        // 20 degrees in Celsius, converted as 20 × 9/5 + 32, gives 68; the third argument being
        // true adds the unit to the text.
        assertEquals("68°F", units.formatValue("temperature", 20f, true));
        // the other aspects keep the metric units they had
        assertEquals(units.getSystem("metric").getUnit("pressure"), units.getCurrentSystem().getUnit("pressure"));
    }

    @Test
    public void pressureLevelIsKeptUnderItsOwnKey() {
        choose("pressure_level", "location");
        controller.pause();
        assertEquals("location", UnitManager.getInstance().getCurrentSystem().getPressureLevel());
    }

    @Test
    public void beaufortWindIsShownInItsBand() {
        choose("wind_speed", "beaufort");
        controller.pause();
        UnitManager units = UnitManager.getInstance();
        // half a knot is calm, and 15.9 knots is still force 4
        assertEquals("0", units.formatValue("wind_speed", 0.25f, false));
        // The speeds go in as metres per second: 8.2 × 1.944 ≈ 15.9 knots, still inside force 4,
        // which on the Beaufort scale ends below 17 knots.
        assertEquals("4", units.formatValue("wind_speed", 8.2f, false));
    }
}

/*
 * Checks that UnitManager formats the same stored value differently after setUnitSystem, and that
 * UnitConverter converts between units of one group. The expected strings show the rounding and
 * sign handling.
 */
package app.units;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import rs.lib.mp.time.TimerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitManagerTest {

    @Before
    public void setUp() {
        TimerTest.initSystem();
    }

    /**
     * Unit systems post their validation to the main looper; it runs before the next test.
     */
    @After
    public void tearDown() {
        // idle runs every task already posted to the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void valuesStoredInCwfUnitsAreShownInTheChosenSystem() {
        UnitManager manager = new UnitManager();
        manager.setUnitSystem("us");
        // 20 × 9/5 + 32 gives 68. In the next lines, 10 as m/s is 22.4 mph, shown as 22, and 1013
        // hPa is 29.91 inHg.
        assertEquals("68°F", manager.formatValue("temperature", 20f, true));
        assertEquals("22", manager.formatValue("wind_speed", 10f, false));
        assertEquals("29.91", manager.formatValue("pressure", 1013f, false));
        manager.setUnitSystem("metric");
        // -3.2 rounds to -3, and -0.3 rounds to 0, shown without a minus sign.
        assertEquals("-3°C", manager.formatValue("temperature", -3.2f, true));
        assertEquals("0", manager.formatValue("temperature", -0.3f, false));
    }

    @Test
    public void converterGoesThroughTheBaseUnitOfTheGroup() {
        UnitConverter converter = UnitConverter.getInstance();
        assertEquals(100f, converter.convert("f", "c", 212f), 0.01f);
        assertEquals(1f, converter.convert("foot", "mile", 5280f), 0.001f);
        assertEquals(36f, converter.convert("mps", "kph", 10f), 0.01f);
        // NaN passes through. JUnit's float assertEquals counts NaN as equal to NaN, so a delta of
        // 0 works.
        assertEquals(Float.NaN, converter.convert("c", "f", Float.NaN), 0f);
    }
}

/*
 * Checks WidgetSettings and WidgetInfo against a plain android.app.Application, with
 * TimerTest.initSystem run before each test. One test writes settings into a JSONObject and reads
 * them back into a fresh instance. Another parses two widget records that differ in providerId.
 * The third counts onChangeSignal dispatches around flushChanges.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.mp.time.TimerTest;

/**
 * The stored widget settings: their JSON round trip, the per-kind defaults and the batched change
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetSettingsTest {
    @Before
    public void setUp() {
        // Runs before any WidgetSettings is made in a test.
        TimerTest.initSystem();
    }

    @Test
    public void settingsSurviveJsonRoundTrip() throws Exception {
        WidgetSettings settings = new WidgetSettings();
        settings.theme = 0;
        settings.textColor = 0xff303030;
        settings.backgroundColor = 0xffffffff;
        settings.setBackgroundAlpha(0.6f);
        settings.setIconSet("color");
        // The widget is stored with id 17, providerId 3 and "#home", and read back by
        // getWidget(17).
        settings.addWidget(new WidgetInfo(17, 3, "#home"));
        JSONObject json = new JSONObject();
        settings.toJson(json);

        WidgetSettings read = new WidgetSettings();
        read.fromJson(json);
        assertEquals(0, read.theme);
        assertEquals(0xff303030, read.textColor);
        // The alpha is a float, so it is compared within 0.001.
        assertEquals(0.6f, read.getBackgroundAlpha(), 0.001f);
        assertEquals("color", read.getIconSet());
        WidgetInfo info = read.getWidget(17);
        assertEquals(3, info.providerId);
        assertEquals("#home", info.locationId);
    }

    @Test
    public void forecastWidgetHidesControlsUnlessStored() throws Exception {
        // Neither record stores a controls flag, so the default depends on providerId: 3 hides the
        // controls and 1 shows them.
        JSONObject forecast = new JSONObject("{\"id\":\"5\",\"providerId\":3,\"locationId\":\"#home\"}");
        JSONObject mini = new JSONObject("{\"id\":\"6\",\"providerId\":1,\"locationId\":\"#home\"}");
        assertFalse(WidgetInfo.fromJson(forecast).isShowControls());
        assertTrue(WidgetInfo.fromJson(mini).isShowControls());
    }

    @Test
    public void changesAreDispatchedOnlyWhenDirty() {
        WidgetSettings settings = new WidgetSettings();
        int[] count = {0};
        settings.onChangeSignal.add(e -> count[0]++);
        // A flush with no change dispatches nothing. addWidget marks a change, the next flush
        // dispatches once, and a second flush finds nothing, leaving the count at 1.
        settings.flushChanges();
        assertEquals(0, count[0]);
        settings.addWidget(new WidgetInfo(1, 1, "#home"));
        settings.flushChanges();
        settings.flushChanges();
        assertEquals(1, count[0]);
        assertEquals(1, settings.getAll().size());
    }
}

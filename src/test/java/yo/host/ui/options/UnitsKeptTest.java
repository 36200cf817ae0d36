/*
 * Covers persistence of units across a restart. It picks Fahrenheit on the units screen, closes
 * the screen, and polls options.json in the files directory until it contains "id":"custom". It
 * then waits until no "showcase" unique work is running, calls Application.onCreate again so the
 * host starts anew from the same files, and waits for that load. Finally the current unit system
 * read from UnitManager must be custom, with "f" for temperature.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import androidx.preference.ListPreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.units.UnitManager;
import yo.host.StandInSetting;
import yo.host.YoHost;

/**
 * The user picks Fahrenheit in the units settings and leaves the screen; at the next start of the
 * app the units are the chosen ones.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitsKeptTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() {
        waitWithClock(YoHost.geti()::isLoadFinished);
    }

    @Test
    public void chosenUnitsSurviveARestart() throws Exception {
        ActivityController<UnitsSettingsActivity> screen = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
        waitWithClock(() -> screen.get().getCurrentFragment() != null);
        ListPreference temperature = ((UnitsSettingsActivity.UnitsPreferencesFragment) screen.get().getCurrentFragment()).findPreference("temperature");
        // The listener is asked first and the value is set only on acceptance, as a user pick
        // does.
        if (temperature.callChangeListener("f")) temperature.setValue("f");
        screen.pause().stop().destroy();
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        // The file is polled rather than read once, because it can be written after the screen is
        // gone; read returns "" while the file is missing, so polling carries on instead of
        // throwing.
        waitWithClock(() -> read(options).contains("\"id\":\"custom\""));

        // the showcase check that the first start ran has ended, so it can't finish inside the
        // next start's load and read options that are not loaded yet
        waitWithClock(() -> !showcaseCheckRunning());
        // the next start of the process, with the files the last one left
        RuntimeEnvironment.getApplication().onCreate();
        waitWithClock(YoHost.geti()::isLoadFinished);
        assertEquals("custom", UnitManager.getInstance().getCurrentSystem().getRegion());
        assertEquals("f", UnitManager.getInstance().getCurrentSystem().getUnit("temperature"));
    }

    /**
     * True while any WorkInfo of the unique work "showcase" is RUNNING; a failure of the future
     * becomes an AssertionError, so the test fails instead of polling forever.
     */
    private static boolean showcaseCheckRunning() {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("showcase").get()
                    .stream().anyMatch(info -> info.getState() == WorkInfo.State.RUNNING);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns "" both for a missing file and for any read error; the bytes are decoded with the
     * platform default charset, which is enough for the substring check on the JSON.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }
}

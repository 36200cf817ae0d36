/*
 * Drives the TV settings through Robolectric the way a user would. The test first waits for the
 * host to finish loading and for the content controller to initialize. openSettings then captures
 * the intent that the settings button starts and builds that activity. click finds a shown label
 * by its text and clicks the nearest ancestor that has a listener. read returns options.json as
 * text, and the test polls it until the volume key appears. The second half reopens the settings
 * and checks that 30% sits in the same row as Sound.
 */
package yo.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.tv.TvActivity;
import yo.tv.TvRootFragment;

/**
 * On the TV (a 960x540 dp screen) the user opens the settings from the locations panel, picks Sound and 30%: the volume
 * is stored in the options file, and the settings read it back (the Sound entry says 30%) when
 * they are opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class TvSettingsTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void soundLevelPickedIsStoredAndReadBack() throws Exception {
        // The activity is built only after the host has loaded, so it starts over a finished
        // model.
        waitWithClock(YoHost.geti()::isLoadFinished);
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        // The root fragment is found by its container id and then cast to TvRootFragment.
        TvRootFragment root = (TvRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // The settings button is used only after the content controller reports it is initialized.
        waitWithClock(root.getContentFragment().getController()::isInitialized);

        Activity settings = openSettings(activity, root);
        click(settings, "Sound");
        click(settings, "30%");
        // The first back press leaves the Sound choice and the second leaves the settings screen;
        // only after that is the options file polled.
        settings.onBackPressed();
        settings.onBackPressed();
        File options = new File(activity.getFilesDir(), "options.json");
        // While the file is missing, read gives an empty string, so this check stays false and
        // keeps polling instead of throwing.
        waitWithClock(() -> read(options).contains("\"volume\""));
        // Picking 30% must be stored as 0.3 under sound.volume, checked within 0.001.
        assertEquals(0.3, new JSONObject(read(options)).getJSONObject("sound").getDouble("volume"), 0.001);

        Activity again = openSettings(activity, root);
        waitWithClock(() -> find(again.getWindow().getDecorView(), "Sound") != null);
        // The Sound label's parent is taken as its row, so the 30% check passes only when that
        // text is inside the same parent, not just anywhere on the screen.
        View sound = (View) find(again.getWindow().getDecorView(), "Sound").getParent();
        assertTrue(find(sound, "30%") != null);
    }

    private static Activity openSettings(TvActivity activity, TvRootFragment root) {
        // the left key opens the locations panel, whose settings orb the user presses
        root.scrollToSelectedLocation();
        // getNextStartedActivityForResult pops the intent that the click recorded, and building
        // TvSettingsActivity from it runs that activity through setup.
        activity.findViewById(R.id.settings_button).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TvSettingsActivity.class, intent).setup().get();
    }

    /**
     * Waits until the label is shown, then climbs from the TextView to the first ancestor with
     * click listeners, so the click lands on the view that handles it.
     */
    private static void click(Activity settings, String title) {
        waitWithClock(() -> find(settings.getWindow().getDecorView(), title) != null);
        View view = find(settings.getWindow().getDecorView(), title);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Searches depth first in child order and returns the first shown TextView whose text equals
     * the title exactly; it returns null when none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String read(File file) {
        try {
            // A missing file reads as an empty string, and an IOException is rethrown unchecked so
            // that lambdas can call read.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}

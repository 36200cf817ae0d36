/*
 * Opens NotificationSettingsActivity after the host has loaded and works on the preference
 * fragment that the activity places in android.R.id.content. The first screen toggles the
 * "umbrella" switch and checks that NotificationOptions flips at once. It then picks "night" in
 * the theme list the way a user pick does and destroys the screen, after which the stored theme
 * must be "night". A second screen built from scratch must show the flipped switch and the "Night"
 * summary.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.options.NotificationOptions;
import yo.lib.model.ModelTestEnv;

/**
 * The notification settings screen as the app opens it once the host has loaded: a switch and the
 * theme list are written to the options and the next screen shows them again.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() throws Exception {
        // Every test starts only once the host has finished loading.
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
    }

    /**
     * The fragment may not be in the container as soon as setup returns, so the helper polls the
     * fragment manager until it finds one and then casts it.
     */
    private static NotificationSettingsActivity.NotificationSettingsFragment open(ActivityController<NotificationSettingsActivity> controller) {
        ModelTestEnv.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        return (NotificationSettingsActivity.NotificationSettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void switchAndThemeAreStoredAndShownAgain() {
        ActivityController<NotificationSettingsActivity> first = Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        NotificationSettingsActivity.NotificationSettingsFragment fragment = open(first);
        // The test starts from whatever value is stored, so it holds whether the switch begins on
        // or off.
        boolean wasOn = NotificationOptions.isRainEnabled();
        SwitchPreferenceCompat umbrella = fragment.findPreference("umbrella");
        assertEquals(wasOn, umbrella.isChecked());
        umbrella.performClick();
        assertEquals(!wasOn, NotificationOptions.isRainEnabled());

        ListPreference theme = fragment.findPreference("theme");
        assertEquals("Default", theme.getSummary());
        // The change listener is asked first and setValue runs only if it accepts, which is the
        // same sequence a list preference follows when the user taps an entry.
        if (theme.callChangeListener("night")) theme.setValue("night");
        // The stored theme is checked only after pause, stop and destroy, so it may be written at
        // any point up to the screen closing.
        first.pause().stop().destroy();
        assertEquals("night", NotificationOptions.getTheme());

        NotificationSettingsActivity.NotificationSettingsFragment again = open(Robolectric.buildActivity(NotificationSettingsActivity.class).setup());
        assertEquals(!wasOn, ((SwitchPreferenceCompat) again.findPreference("umbrella")).isChecked());
        // The stored value "night" is shown as the label "Night", in the same way the unset theme
        // showed "Default".
        assertEquals("Night", again.findPreference("theme").getSummary());
    }
}

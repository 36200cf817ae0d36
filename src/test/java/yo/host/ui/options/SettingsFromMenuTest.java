/*
 * Starts MainActivity after the host has loaded, waits until the MainFragment reports ready, opens
 * the overflow menu, and clicks the entry whose adapter item reads "item id=1". The popup must
 * close, and the next started intent must name SettingsActivity. That same intent then builds the
 * settings screen, whose current fragment is a PreferenceFragmentCompat. Each key in the ordered
 * map is clicked in turn: the intent it starts must name the listed class, and the activity built
 * from it must not be finishing after 200 ms of main-looper time.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.preference.PreferenceFragmentCompat;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.alarm.AlarmListActivity;
import yo.wallpaper.WallpaperSettingsActivityForApp;

/**
 * The user opens the overflow menu on the main screen and taps "Settings": the settings screen
 * opens, and each of its entries opens its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromMenuTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() throws Exception {
        waitWithClock(YoHost.geti()::isLoadFinished);
    }

    @Test
    public void menuOpensSettingsAndSettingsOpenEachScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);

        fragment.getOverflowMenuController().showMenu();
        // The menu is a PopupWindow, found as the most recent one recorded by the application's
        // shadow right after showMenu.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
        // The index stays -1 if no item matches, and then the checks that follow fail instead of
        // clicking a real entry.
        int settings = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are told apart by their String.valueOf text; if several matched, the last one
            // would be clicked.
            if (String.valueOf(list.getAdapter().getItem(i)).equals("item id=1")) settings = i;
        }
        list.performItemClick(null, settings, settings);
        assertFalse(popup.isShowing());
        // getNextStartedActivity removes the intent it returns, so each later call sees only what
        // was started after it.
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // The settings screen is built from the intent that the menu really sent, extras included.
        Activity screen = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        waitWithClock(() -> ((SettingsActivity) screen).getCurrentFragment() != null);
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) ((SettingsActivity) screen).getCurrentFragment();
        // LinkedHashMap keeps insertion order, so the entries are clicked in the listed order and
        // a failure names the first key whose screen is wrong.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("weather", WeatherSettingsActivity.class);
        screens.put("units", UnitsSettingsActivity.class);
        screens.put("notification", NotificationSettingsActivity.class);
        screens.put("widgets", WidgetSettingsActivity.class);
        screens.put("wallpaper", WallpaperSettingsActivityForApp.class);
        screens.put("alarm_clock", AlarmListActivity.class);
        screens.put("advanced", AdvancedActivity.class);
        screens.put("about", AboutActivity.class);
        for (Map.Entry<String, Class<?>> entry : screens.entrySet()) {
            preferences.findPreference(entry.getKey()).performClick();
            // Taken right after each click; a null here means that preference started nothing, and
            // the key becomes the message of the failed assertion.
            Intent child = Shadows.shadowOf(screen).getNextStartedActivity();
            assertNotNull(entry.getKey(), child);
            assertEquals(entry.getKey(), entry.getValue().getName(), child.getComponent().getClassName());
            // asSubclass narrows the stored class to Activity and throws ClassCastException for
            // any entry that is not an Activity.
            Activity childScreen = Robolectric.buildActivity(entry.getValue().asSubclass(Activity.class), child).setup().get();
            // 200 ms on the main looper lets the new screen run the work it posted during
            // start-up; a screen that closes itself would be finishing by the check that follows.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertFalse(entry.getKey(), childScreen.isFinishing());
        }
    }
}

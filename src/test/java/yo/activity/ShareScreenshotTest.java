/*
 * Walks the share flow through the overflow popup, the share choice dialog and the started
 * activity, as Robolectric records them. The host must finish loading first, and the fragment must
 * be app-ready before the menu opens. The test then checks that the chooser's inner send intent
 * carries a file provider URI for a screenshot JPEG.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;

/**
 * The user opens the overflow menu on the main screen, taps Share and then Screenshot: the
 * stage's picture is saved and handed to the system chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenshotTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() {
        waitWithClock(YoHost.geti()::isLoadFinished);
    }

    @Test
    public void screenshotGoesToTheChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);

        fragment.getOverflowMenuController().showMenu();
        // The menu is found as the latest popup Robolectric recorded.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
        int share = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their string form, "item id=" plus the share id. share stays -1
            // if nothing matches.
            if (String.valueOf(list.getAdapter().getItem(i)).equals("item id=" + OverflowMenuController.MENU_SHARE)) share = i;
        }
        // Position and id are both the matched index.
        list.performItemClick(null, share, share);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = Shadows.shadowOf(choice).getItems();
        // Screenshot is expected as the last choice.
        assertEquals("Screenshot", items[items.length - 1].toString());
        Shadows.shadowOf(choice).clickOnItem(items.length - 1);

        // Waits until an activity start has been recorded, then takes it.
        waitWithClock(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the picture travels as that
        // intent's EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("yo.app.fileprovider", picture.getAuthority());
        assertTrue(picture.getPath().endsWith("_screenshot.jpg"));
    }
}

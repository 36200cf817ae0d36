/*
 * Boots the host and TvActivity, then repeats one search flow per place. openSearch opens the
 * locations panel and presses the search orb. The test builds TvSearchActivity from the captured
 * intent, types a prefix, waits for a result row, clicks it, and hands the search's result back to
 * the TV activity. On the app's thread it then waits until the model's location resolves to the
 * expected id. Finally a third search for text with no match must show the "nothing found" toast.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.main.AppController;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;

/**
 * On the TV the user opens the locations panel, presses its search orb, types a name and picks
 * the stand-in's result (the search server reached through the server address setting): the TV
 * screen switches to that place. Twice; then a name with no match, which the search says so.
 */
@RunWith(RobolectricTestRunner.class)
public class TvSearchTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void twoPickedPlacesSwitchTheTvScreenAndNoMatchSaysSo() {
        waitWithClock(YoHost.geti()::isLoadFinished);
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        TvRootFragment root = (TvRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        AppController app = root.getContentFragment().getController();
        waitWithClock(app::isInitialized);

        // Each pair is the typed prefix and the location id the TV must switch to.
        for (String[] place : new String[][] {{"Ber", "gn:2950159"}, {"Tok", "gn:1850147"}}) {
            ShadowActivity.IntentForResult request = openSearch(activity, root);
            Activity search = Robolectric.buildActivity(TvSearchActivity.class, request.intent).setup().get();
            ((EditText) search.findViewById(androidx.leanback.R.id.lb_search_text_editor)).setText(place[0]);
            View[] row = new View[1];
            // The row found by the search is stored into a one-element array from inside the
            // lambda, so it can be clicked after the wait.
            waitWithClock(() -> (row[0] = find(search.getWindow().getDecorView(), place[0])) != null);
            row[0].performClick();
            // The result is only read once the search activity is finishing.
            waitWithClock(search::isFinishing);
            // Passes the search's result code and intent to the TV activity as its activity
            // result.
            Shadows.shadowOf(activity).receiveResult(request.intent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
            // The model is read on the app's thread, the same way the display tree is read in the
            // other TV test.
            waitWithClock(() -> readOn(app.getThreadController(), () -> place[1].equals(app.getModel().getLocation().getResolvedId())));
        }

        Activity search = Robolectric.buildActivity(TvSearchActivity.class, openSearch(activity, root).intent).setup().get();
        ((EditText) search.findViewById(androidx.leanback.R.id.lb_search_text_editor)).setText("Xyz");
        // The toast text must match exactly, including the quoted query.
        waitWithClock(() -> ShadowToast.showedToast("Nothing was found for \"Xyz\""));
    }

    /**
     * Takes the next activity that was started for a result, which must be TvSearchActivity. The
     * caller builds the search from this request's intent.
     */
    private static ShadowActivity.IntentForResult openSearch(TvActivity activity, TvRootFragment root) {
        // the left key opens the locations panel, whose search orb the user presses
        root.scrollToSelectedLocation();
        activity.findViewById(R.id.search_orb_view).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TvSearchActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** The result row whose label starts with the text. */
    private static View find(View view, String text) {
        if (view.getId() == R.id.location_label && ((TextView) view).getText().toString().startsWith(text)) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

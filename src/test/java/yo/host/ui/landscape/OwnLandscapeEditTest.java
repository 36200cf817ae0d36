/*
 * Walks an edit round trip across two activities. The card from OrganizerSteps starts the editor
 * for a result, and the test builds ValdeRoActivity itself from that captured intent. It steps
 * from the action list to Properties, renames the landscape and saves, then passes the editor's
 * result code and intent back to the card by hand. The helpers row, find and current locate a
 * preference row by its title and the fragment in the editor's container. Each step polls with
 * waitWithClock because fragments and views appear asynchronously.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.landscape.edit.PropertiesFragment;
import app.landscape.edit.SelectActionFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.valdero.activity.ValdeRoActivity;

/**
 * The user's own landscape, made in the editor and saved to the storage folder that the user
 * granted, its photo shown on its card, opened from the card's Edit: renamed in the editor's
 * properties and saved; the card reports the change and My landscapes lists the new name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnLandscapeEditTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void ownLandscapeIsEditedFromItsCard() throws Exception {
        OrganizerSteps user = new OrganizerSteps();
        user.makeLandscape("Hill");
        user.open();
        user.tap("author", "Hill");
        LandscapeCardActivity card = user.card();
        ImageView picture = card.findViewById(R.id.card);
        // Both the drawable and the visibility are needed before Edit is clicked, which covers the
        // photo-on-card step of this scenario.
        waitWithClock(() -> picture.getDrawable() != null && picture.getVisibility() == View.VISIBLE);
        card.findViewById(R.id.edit_button).performClick();
        // Robolectric records the activity start instead of launching it, so the captured intent
        // is the only way to reach the editor.
        Intent request = Shadows.shadowOf(card).getNextStartedActivityForResult().intent;
        ValdeRoActivity editor = Robolectric.buildActivity(ValdeRoActivity.class, request).setup().get();
        waitWithClock(() -> current(editor) instanceof SelectActionFragment && row(editor, "Properties") != null);
        row(editor, "Properties").performClick();
        waitWithClock(() -> current(editor) instanceof PropertiesFragment && editor.findViewById(R.id.landscape_name) != null);
        EditText name = editor.findViewById(R.id.landscape_name);
        assertTrue(name.isEnabled());
        name.setText("Hilltop");
        editor.findViewById(R.id.button).performClick();
        waitWithClock(editor::isFinishing);

        // The result is delivered to the card explicitly. Without this the card never learns of
        // the rename, and the wait for the new name below would not end.
        Shadows.shadowOf(card).receiveResult(request, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        user.close(card);
        // The check needs the new name present and the old one gone, so a copy saved under a new
        // name would not pass.
        waitWithClock(() -> user.find("author", "Hilltop") != null && user.find("author", "Hill") == null);
    }

    /**
     * Returns null while the preference container is not yet inflated, which lets the waits around
     * it keep polling instead of throwing.
     */
    private static View row(ValdeRoActivity editor, String title) {
        View list = editor.findViewById(R.id.preference_container);
        return list == null ? null : find(list, title);
    }

    /**
     * Depth-first search for a TextView whose text equals title. When the match lies inside a
     * RecyclerView, the RecyclerView's direct child that holds it is returned instead of the
     * label. For example, a title text nested inside a row layout yields the whole row, so the
     * click lands on the row.
     */
    private static View find(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), title);
            if (found != null) return group instanceof androidx.recyclerview.widget.RecyclerView ? group.getChildAt(i) : found;
        }
        return null;
    }

    /**
     * Returns null until a fragment has been added to the container, which is why the waits test
     * its type rather than dereference it.
     */
    private static Fragment current(ValdeRoActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }
}

/*
 * Exercises ActionModeController without any host wiring. Start and toggle calls change the items'
 * selected flags and the state live data. Each change is also announced on itemChanged, which the
 * test records to check the position and category reported. The second test shows that a built-in
 * landscape cannot start the mode.
 */
package yo.host.ui.landscape.actionmode3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;
import rs.lib.mp.event.ListenerKt;
import yo.host.StandInSetting;
import yo.host.ui.landscape.actionmode.model.LandscapeFactory;
import yo.host.ui.landscape.actionmode2.ActionModeState;
import yo.host.ui.landscape.holder.LandscapeViewItem;

/**
 * The organizer's action mode: the selection of the user's own landscapes decides the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionModeControllerTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void selectionDrivesTheMenuAndTheLastUnselectEndsIt() {
        ActionModeController controller = new ActionModeController();
        List<LandscapeFactory> updates = new ArrayList<>();
        // itemChanged takes a Kotlin listener, so the Java lambda is wrapped with toListener and
        // must return Unit.INSTANCE.
        controller.itemChanged.add(ListenerKt.toListener((LandscapeFactory update) -> {
            updates.add(update);
            return Unit.INSTANCE;
        }));
        LandscapeViewItem first = new LandscapeViewItem("author", "file:///landscapes/a.yla");
        LandscapeViewItem second = new LandscapeViewItem("recent", "file:///landscapes/b.yla");

        controller.startActionMode(0, first);
        ActionModeState state = controller.getState().getValue();
        assertTrue(state.started);
        // With one own landscape selected, edit, props and delete are all offered.
        assertTrue(state.actions.edit && state.actions.props && state.actions.delete);
        assertTrue(first.selected);

        controller.toggleItem(3, second);
        state = controller.getState().getValue();
        // With two items selected, here from different categories, only delete remains; edit and
        // props hold only for a single selection.
        assertFalse(state.actions.edit || state.actions.props);
        assertTrue(state.actions.delete);
        // Entry 0 of updates came from the start and entry 1 from this toggle, carrying the
        // position 3 and category passed in.
        assertEquals(3, updates.get(1).position);
        assertEquals("recent", updates.get(1).categoryId);

        // Unselecting both in turn ends the mode when the last one goes, and both flags are
        // cleared.
        controller.toggleItem(0, first);
        controller.toggleItem(3, second);
        assertFalse(controller.getState().getValue().started);
        assertFalse(first.selected || second.selected);
    }

    @Test
    public void builtInLandscapesAreNotSelectable() {
        ActionModeController controller = new ActionModeController();
        LandscapeViewItem item = new LandscapeViewItem("native", "com.yowindow.village");
        controller.startActionMode(0, item);
        assertFalse(controller.getState().getValue().started);
        assertFalse(item.selected);
    }
}

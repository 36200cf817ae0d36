/*
 * Builds a two-item My landscapes category, starts CategoryItemsViewModel with arguments made by
 * the items fragment, and records four event streams: dialog commands, activity starts, item
 * updates by position and chosen landscapes. A single test then walks the licence check, the card
 * start, the card result and the debug-only selection mode in sequence, each step relying on the
 * state the one before left. Debug2.isDebug and HostConfig.edition are statics, saved when the
 * instance is created and restored in tearDown.
 */
package yo.host.ui.landscape.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.core.Debug2;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.ui.landscape.actionmode.model.DialogState;
import yo.host.ui.landscape.actionmode.model.UnlockDialogState;
import yo.host.ui.landscape.actionmode2.LandscapeArgs;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.model.ModelTestEnv;

/**
 * The items screen of one organizer category, opened with the items the category already holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryItemsViewModelTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private final boolean wasDebug = Debug2.isDebug;
    private final HostConfig.Edition edition = HostConfig.edition;

    @Before
    public void setUp() throws Exception {
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
    }

    @After
    public void tearDown() {
        Debug2.isDebug = wasDebug;
        HostConfig.edition = edition;
    }

    /**
     * One test: YoHost starts once per process.
     */
    @Test
    public void premiumItemAsksToUnlockFreeItemOpensItsCardAndTheCardResultMovesTheSelection() {
        CategoryViewItem category = new CategoryViewItem("author", "My landscapes");
        LandscapeViewItem free = new LandscapeViewItem("author", "file:///landscapes/one.yla");
        LandscapeViewItem premium = new LandscapeViewItem("author", "file:///landscapes/two.yla");
        premium.premium = true;
        // Index 0 is free and index 1 is premium; the positions passed to the clicks and collected
        // in updated follow this order.
        category.setItems(Arrays.asList(free, premium));

        CategoryItemsViewModel viewModel = new CategoryItemsViewModel(RuntimeEnvironment.getApplication());
        List<DialogState> dialogs = new ArrayList<>();
        viewModel.onCommand.add(dialogs::add);
        List<LandscapeArgs> starts = new ArrayList<>();
        viewModel.onStartActivity.add(starts::add);
        List<Integer> updated = new ArrayList<>();
        viewModel.onItemUpdate.add(update -> updated.add(update.position));
        List<LandscapeViewItem> chosen = new ArrayList<>();
        viewModel.onLandscapeSelected.add(chosen::add);

        // Right after start, loading reads false and the items equal the passed list in order.
        viewModel.startWithArgs(LandscapeCategoryItemsFragment.Companion.createArguments("Home", false, category));
        assertEquals("My landscapes", viewModel.getCategoryTitle());
        assertFalse(viewModel.getLoading().getValue());
        assertEquals(Arrays.asList(free, premium), viewModel.getItems().getValue());

        // in the free edition without a purchase the premium landscape offers the unlock dialog, no card
        HostConfig.edition = HostConfig.Edition.FREE;
        // The click sees the free licence only after the subscription is refreshed for the new
        // edition.
        YoHost.geti().getModel().getSubscription().updateActive();
        viewModel.onItemClick(1, premium);
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0).visible);
        assertEquals("file:///landscapes/two.yla", ((UnlockDialogState) dialogs.get(0)).landscapeId);
        assertTrue(starts.isEmpty());

        // The free item starts the card with the card request code, the item instance itself and
        // the location name given at start.
        viewModel.onItemClick(0, free);
        assertEquals(1, starts.size());
        assertEquals(CategoryItemsViewModel.LANDSCAPE_CARD_REQUEST_CODE, starts.get(0).requestCode);
        assertSame(free, starts.get(0).extras.getParcelable("item"));
        assertEquals("Home", starts.get(0).extras.getString("locationName"));

        // a cancelled card changes nothing; a chosen one is the only selected item
        viewModel.onLandscapeCardResult(Activity.RESULT_CANCELED, null);
        assertTrue(chosen.isEmpty());
        // The intent carries a copy, yet the view model's own premium item becomes selected, so
        // the result is matched to the item in its list. This gives one update, at position 1.
        viewModel.onLandscapeCardResult(Activity.RESULT_OK, new Intent().putExtra("item", premium.copy()));
        assertTrue(premium.selected);
        assertEquals(Arrays.asList(1), updated);
        // Choosing the free item unselects premium and selects free, adding updates 1 then 0, so
        // the full record reads 1, 1, 0.
        viewModel.onLandscapeCardResult(Activity.RESULT_OK, new Intent().putExtra("item", free.copy()));
        assertTrue(free.selected);
        assertFalse(premium.selected);
        assertEquals(Arrays.asList(1, 1, 0), updated);
        assertEquals(2, chosen.size());

        // long-press selection of own landscapes is offered in debug builds only
        assertFalse(viewModel.onItemLongClick(1, premium));
        Debug2.isDebug = true;
        // Even in debug, a built-in landscape refuses the long press, and nothing enters selection
        // mode.
        assertFalse(viewModel.onItemLongClick(0, new LandscapeViewItem("native", "com.yowindow.village")));
        assertTrue(viewModel.onItemLongClick(1, premium));
        assertTrue(viewModel.isSelectable());
        assertTrue(premium.selected);
        // in selection mode a tap toggles the item instead of opening its card; the last one ends it
        viewModel.onItemClick(1, premium);
        assertFalse(premium.selected);
        assertFalse(viewModel.isSelectable());
        // The single start is still the one from the earlier free click.
        assertEquals(1, starts.size());
    }
}

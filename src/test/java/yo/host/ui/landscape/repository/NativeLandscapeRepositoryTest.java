/*
 * Asks NativeLandscapeRepository to decorate an empty category list and checks that it adds
 * exactly one category, native, whose items follow NativeLandscapeIds.IDS one to one. After
 * updateParams with native items shown and a selection set, the same decoration puts an extra
 * entry first, so the item count becomes the id table's length plus one.
 */
package yo.host.ui.landscape.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.landscape.NativeLandscapeIds;

/**
 * The organizer's "Live landscapes" category, built once the host has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLandscapeRepositoryTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void setUp() throws Exception {
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
    }

    /**
     * Fails the test unless exactly one category with id native was added, then returns its items.
     * The input list starts empty, so any other category would show in the size.
     */
    private List<LandscapeViewItem> nativeItems(NativeLandscapeRepository repository) {
        List<CategoryViewItem> list = repository.decorate(new ArrayList<>());
        assertEquals(1, list.size());
        assertEquals("native", list.get(0).getId());
        return list.get(0).getItems();
    }

    /**
     * One test: YoHost starts once per process.
     */
    @Test
    public void listsEveryBuiltInLandscapeAndTheDefaultEntryForASelection() {
        List<LandscapeViewItem> items = nativeItems(new NativeLandscapeRepository());
        assertEquals(NativeLandscapeIds.IDS.length, items.size());
        for (int i = 0; i < items.size(); i++) {
            LandscapeViewItem item = items.get(i);
            assertEquals(NativeLandscapeIds.IDS[i], item.landscapeId);
            // Every item is pinned, and previewUrl carries the manifest's name, so the label is
            // read from each item's landscape info.
            assertTrue(item.pinned);
            assertEquals(item.getInfo().getManifest().getName(), item.previewUrl);
        }
        // The first entry's thumbnail is read from the packaged assets, not fetched.
        assertEquals("file:///android_asset/landscape/thumb/yowindow.village.jpg", items.get(0).thumbnailUrl);

        // opened for a selection with the built-ins offered, a "Default" entry comes first
        NativeLandscapeRepository repository = new NativeLandscapeRepository();
        LandscapeOrganizerParams params = new LandscapeOrganizerParams();
        params.setShowNativeItems(true);
        // The params describe a selection that comes from a location, with showNativeItems on;
        // this combination makes decorate add the extra entry.
        params.setSelectedId("gn:2988507");
        params.setSelectedSource("location");
        repository.updateParams(params);

        List<LandscapeViewItem> withDefault = nativeItems(repository);
        assertEquals(NativeLandscapeIds.IDS.length + 1, withDefault.size());
        LandscapeViewItem first = withDefault.get(0);
        // The extra entry carries the village id rather than an id of its own and is marked
        // favourite.
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, first.landscapeId);
        assertTrue(first.previewUrl.startsWith("Default"));
        assertTrue(first.favorite);
    }
}

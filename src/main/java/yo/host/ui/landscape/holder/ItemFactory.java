/*
 * Creates a LandscapeViewItem for a category and a landscape id, marked as visible in the list.
 */
package yo.host.ui.landscape.holder;

public final class ItemFactory {
    public static final LandscapeViewItem createItem(String category, String landscapeId) {
        LandscapeViewItem landscapeViewItem = new LandscapeViewItem(category, landscapeId);
        landscapeViewItem.visibleInList = true;
        return landscapeViewItem;
    }
}

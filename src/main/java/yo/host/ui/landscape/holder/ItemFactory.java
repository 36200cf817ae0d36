package yo.host.ui.landscape.holder;

public final class ItemFactory {
    /**
     * Items built here are always marked visible in the list.
     */
    public static final LandscapeViewItem createItem(String str, String str2) {
        LandscapeViewItem landscapeViewItem = new LandscapeViewItem(str, str2);
        landscapeViewItem.visibleInList = true;
        return landscapeViewItem;
    }
}

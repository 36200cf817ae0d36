/*
 * Item in the near category that is created unpinned and hidden, so it uses the badges for hidden
 * items.
 */
package yo.host.ui.landscape.holder;

public final class NearItem extends LandscapeViewItem {
    public NearItem(String landscapeId) {
        super("near", landscapeId);
        this.pinned = false;
        this.hidden = true;
    }
}

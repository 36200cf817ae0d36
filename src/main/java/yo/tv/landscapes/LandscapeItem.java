/*
 * Immutable value object: the three fields are final and set once in the constructor, and
 * LandscapeCardView.bind() reads item and category from it.
 */
package yo.tv.landscapes;

import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;

/**
 * One card of the TV landscape browser: a landscape, its category and its position in that
 * category.
 */
public class LandscapeItem {
    public final int index;
    public final CategoryViewItem category;
    public final LandscapeViewItem item;

    public LandscapeItem(int index, CategoryViewItem category, LandscapeViewItem item) {
        this.index = index;
        this.category = category;
        this.item = item;
    }

    @Override
    public String toString() {
        // Reads both category and item, so both must be non-null to format it.
        return "LandscapeItem(" + index + ", " + category.getId() + ", " + item.getLandscapeId() + ")";
    }
}

/*
 * Mutable query about one category, holding its id, its list position and its expanded, selected
 * and full-update flags.
 */
package yo.host.ui.landscape.actionmode.model;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryQuery {
    public String categoryId;
    public boolean expanded;
    public int index;
    public boolean selected;
    public boolean fullUpdate;

    public CategoryQuery(String categoryId) {
        Intrinsics.checkParameterIsNotNull(categoryId, "categoryId");
        this.categoryId = categoryId;
        // An index of -1 means no position is set yet, while every flag starts false.
        this.index = -1;
    }
}

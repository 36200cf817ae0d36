/*
 * Matches CategoryViewItem entries whose getId() equals the given category id. An item with a null
 * id throws, and a null categoryId matches nothing.
 */
package yo.activity.guide;

import app.core.util.CollectionUtil;

import yo.host.ui.landscape.holder.CategoryViewItem;

class CategoryIdCondition extends CollectionUtil.Condition<CategoryViewItem> {
    final String categoryId;

    CategoryIdCondition(NewLandscapesGuide owner, String id) {
        this.categoryId = id;
    }

    @Override
    protected boolean condition() {
        return ((CategoryViewItem) item).getId().equals(categoryId);
    }
}

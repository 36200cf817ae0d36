/*
 * Decorators chain, each one's returned list feeding the next; an implementation may change the
 * given list or return another.
 */
package yo.host.ui.landscape.repository.decorator;

import java.util.List;

import yo.host.ui.landscape.holder.CategoryViewItem;

/**
 * One step of building the organizer's category list: takes the list built so far and returns it
 * with this repository's categories or items added.
 */
public interface CategoryViewItemListDecorator {
    List<CategoryViewItem> decorate(List<CategoryViewItem> list);
}

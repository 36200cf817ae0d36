/*
 * Sizes a ListView so every item shows at once: each adapter item is measured, and the summed
 * height is set as the view's layout height.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {
    public static void fitHeightToChildren(ListView listView) {
    /* sets the list view height to the sum of its item heights, paddings and dividers */
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a new view for each
            // position just for measuring.
            View listItem = adapter.getView(i, null, listView);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Zero measure specs mean unspecified size, so each item reports its natural height.
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between items, hence the count minus one. For example, paddings of
        // 8+8, three 40px items and 2px dividers give 16+120+4=140.
        params.height = height + (listView.getDividerHeight() * (adapter.getCount()  - 1));
        listView.setLayoutParams(params);
    }
}

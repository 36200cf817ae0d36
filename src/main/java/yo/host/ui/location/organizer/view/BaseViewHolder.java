/*
 * Base for search-list row holders: bind fills a row from its item, and draggable decides whether
 * the swipe handler lets the row go.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public boolean draggable;

    public BaseViewHolder(View view) {
        super(view);
    }

    public abstract void bind(int position, T item);
}

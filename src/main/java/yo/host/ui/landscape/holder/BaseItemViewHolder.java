/*
 * Base for cells that show one landscape; bind receives the adapter position, the owning category
 * and the item to show.
 */
package yo.host.ui.landscape.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {
    public BaseItemViewHolder(View view) {
        super(view);
    }

    public abstract void bind(int position, CategoryViewItem categoryViewItem, LandscapeViewItem item);
}

/*
 * Base for rows that are not landscape cells; each subclass returns a fixed type from
 * getItemViewType2.
 */
package yo.host.ui.landscape.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    public abstract int getItemViewType2();
}

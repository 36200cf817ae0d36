/*
 * Callbacks a landscape cell uses to load its thumbnail and report clicks; onItemLongClick returns
 * whether the long click was consumed.
 */
package yo.host.ui.landscape.holder;

import android.widget.ImageView;

public interface ItemActionListener {
    void loadImage(int position, LandscapeViewItem landscapeViewItem, ImageView imageView);

    void onItemClick(int position, LandscapeViewItem landscapeViewItem);

    boolean onItemLongClick(int position, LandscapeViewItem landscapeViewItem);
}

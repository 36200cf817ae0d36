/*
 * Backs the suggestion list with a list of item states, choosing a row layout and holder for each
 * item kind. getItemViewType maps selected locations to the home row, dirty ones to a swipeable
 * recent row, other locations to a plain recent row and banner items to a banner row; any other
 * kind throws. Bound banner holders are remembered by position, so stopBanners can stop each one.
 * The list is shared by reference: getItems exposes it, and LocationSearchView edits it in place
 * on swipes and replacements.
 */
package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import yo.app.R;
import yo.app.view.ads.NativeBannerViewController;

class SearchAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private final ItemController controller;
    private List<OrganizerItemState> items;
    private NativeBannerViewController bannerViewController;
    private SparseArray<BannerItemViewHolder> boundBanners = new SparseArray<>();

    SearchAdapter(ItemController controller, List<OrganizerItemState> items, NativeBannerViewController bannerViewController) {
        this.controller = controller;
        this.items = items;
        this.bannerViewController = bannerViewController;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 3 is a banner. Type 0 uses the home layout, and types 1 and 2 use the recent
        // layout, with only type 1 made draggable.
        boolean isBanner = viewType == 3;

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (isBanner) {
            View view = inflater.inflate(R.layout.location_search_view_banner_item, parent, false);
            return new BannerItemViewHolder(view, bannerViewController);
        }

        boolean isHome = viewType == 0;
        boolean isDirty = viewType == 1;
        int layoutId = isHome ? R.layout.location_search_home_item : R.layout.location_search_recent_item;
        View view = inflater.inflate(layoutId, parent, false);

        return new LocationViewHolder(view, controller, isDirty);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position, items.get(position));
        if (holder instanceof BannerItemViewHolder) {
            // Keyed by position, so a holder rebound elsewhere also stays under its old key, and a
            // later bind at the same position replaces the entry.
            boundBanners.put(position, (BannerItemViewHolder) holder);
        }
    }

    public void stopBanners() {
        forEachBanner((BannerItemViewHolder holder) -> {
            holder.stop();
        });
        // Cleared after stopping, so a second call stops nothing.
        boundBanners.clear();
    }

    public List<OrganizerItemState> getItems() {
        return items;
    }

    public void setItems(List<OrganizerItemState> value) {
        // Replaces the list reference without notifying observers.
        items = value;
    }

    /**
     * 0 - home
     * 1 - dirty
     * 2 - normal
     * 3 - banner
     */
    @Override
    public int getItemViewType(int position) {
        OrganizerItemState item = items.get(position);
        if (item instanceof LocationItem) {
            LocationItem locationItem = (LocationItem) item;
            // selected is checked first, so a selected item that is also dirty still gets the home
            // layout and is not draggable.
            if (locationItem.selected) {
                return 0;
            } else if (locationItem.dirty) {
                return 1;
            } else {
                return 2;
            }
        }
        if (item instanceof BannerItem) {
            return 3;
        }
        throw new IllegalArgumentException("Unknown item type " + item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Action applied to each bound banner view holder.
     */
    private interface BannerAction<T> {
        void accept(T holder);
    }

    private void forEachBanner(BannerAction<BannerItemViewHolder> action) {
        // Walks the entries by index, reads each key back and skips null holders.
        for (int i = 0; i < boundBanners.size(); i++) {
            int key = boundBanners.keyAt(i);
            // get the object by the key.
            BannerItemViewHolder holder = boundBanners.get(key);
            if (holder != null) {
                action.accept(holder);
            }
        }
    }
}

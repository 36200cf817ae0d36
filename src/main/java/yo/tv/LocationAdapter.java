/*
 * Shows a mutable list of LocationItem rows in a RecyclerView, with a home icon and each item's
 * display name, and passes clicks and focus changes to the owning LocationsFragment. insertItem,
 * removeItem and moveItem edit the backing list and then post the matching notify call, so the
 * RecyclerView matches the list only if changes go through them. Focus events are chained: the
 * fragment hears first, then any listener the inflated view already had.
 */
package yo.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private final LocationsFragment navigation;

    private List<LocationItem> items;

    private View.OnFocusChangeListener externalFocusListener;

    public LocationAdapter(LocationsFragment navigation, List<LocationItem> items) {
        this.navigation = navigation;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        final LocationItem item = items.get(position);
        // INVISIBLE rather than GONE keeps the icon's space, so labels line up whether or not the
        // item is home.
        holder.homeIcon.setVisibility(item.home ? View.VISIBLE : View.INVISIBLE);
        holder.label.setText(item.toString());

        // The listener captures the LocationItem object rather than the position, so it still
        // reports the right item after notifyItemMoved shifts the holder without rebinding.
        holder.itemView.setOnClickListener(view-> {
            navigation.onItemClicked(item);
        });
    }

    public List<LocationItem> getItems() {
        return items;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.navigation_location_item, parent, false);
        // Any listener the layout itself set is saved before being replaced, so focusListener can
        // still call it. The field keeps only the listener from the most recently inflated view,
        // and all holders share it.
        externalFocusListener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(focusListener);
        return new LocationViewHolder(view);
    }

    public LocationItem getItem(int i) {
        return items.get(i);
    }

    /**
     * i must be a valid index, or List.remove throws before any notify call is made.
     */
    public void removeItem(int i) {
        items.remove(i);
        notifyItemRemoved(i);
    }

    public void insertItem(LocationItem item, int i) {
        items.add(i, item);
        notifyItemInserted(i);
    }

    /**
     * Equal positions return early, so no move event is posted for a no-op.
     */
    public void moveItem(int i, int j) {
        if (j == i) {
            return;
        }

        LocationItem item = items.get(i);
        items.remove(i);
        // After the removal, later positions shift down one. Example: moving from 1 to 4 puts the
        // item at index 4.
        items.add(j, item);
        notifyItemMoved(i, j);
    }

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LocationAdapter.this.navigation.onFocusChanged(v, hasFocus);
            if (externalFocusListener != null) {
                externalFocusListener.onFocusChange(v, hasFocus);
            }
        }
    };

    /**
     * Linear scan that compares ids with CoreUtils.areEqual. It returns -1 when nothing matches,
     * which callers check before scrolling.
     */
    public int indexOfLocation(String id) {
        final int n = items.size();
        for (int i = 0; i < n; i++) {
            if (CoreUtils.areEqual(items.get(i).id, id)) {
                return i;
            }
        }

        return -1;
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public final ImageView homeIcon;
        public TextView label;

        public LocationViewHolder(View itemView) {
            super(itemView);

            homeIcon = itemView.findViewById(R.id.location_home_icon);
            label = itemView.findViewById(R.id.location_label);
        }
    }

    /**
     * One row of the list. An id beginning with "#" marks a placeholder that has no LocationInfo
     * behind it.
     */
    public static class LocationItem {
        public String id;
        public String name;
        public boolean home;

        public LocationItem(String id) {
            this.id = id;
        }

        public LocationInfo getLocationInfo() {
            // Placeholders return null without a lookup. Other ids are looked up in the shared
            // LocationInfoCollection.
            return isPlaceholder() ? null : LocationInfoCollection.geti().get(id);
        }

        public String getDisplayName() {
            // An explicit name wins. Otherwise the name comes from the LocationInfo for this id.
            return name != null ? name : getLocationInfo().getName();
        }

        public boolean isPlaceholder() {
            // indexOf == 0 means the id starts with "#". An empty id gives -1 and so is not a
            // placeholder.
            return id.indexOf("#") == 0;
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }
}

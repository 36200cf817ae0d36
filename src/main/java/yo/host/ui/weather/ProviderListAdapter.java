/*
 * Binds one row per provider item, showing a title, an optional note and a marker for the row at
 * selectedIndex. The marker is either a radio button or an activated selector view. With radio
 * buttons, a user check stores the row's position, redraws the list and dispatches selectionEvents
 * with null. When weather display is on, a row also shows a temperature and an icon from a map
 * keyed by provider id, or a progress view while that id has no entry. Every bind reads
 * selectedIndex again, so a change to it redraws the marker.
 */
package yo.host.ui.weather;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.events.Signal;

import yo.app.R;
import yo.host.ui.weather.provider.ProviderItem;

public class ProviderListAdapter extends BaseAdapter {
    private Context context;
    private int layoutResId;
    private List<ProviderItem> items;
    private Map<String, ProviderWeatherInfo> weatherByProviderId;
    /**
     * Dispatched with null after a radio button becomes checked; listeners read getSelectedIndex
     * to learn which row it was.
     */
    public Signal selectionEvents;
    private boolean showRadioButtons;
    /**
     * Position of the marked row; -1 or any index outside items marks no row, as when indexOf
     * finds no match.
     */
    private int selectedIndex;
    private boolean showWeather;
    /**
     * Last bound row found selected in selector mode.
     */
    private View selectedView;

    public ProviderListAdapter(Context context, List<ProviderItem> items, int selectedIndex, Map<String, ProviderWeatherInfo> providerWeatherInfoMap) {
        this.selectionEvents = new Signal();
        // Overwritten below by the constructor argument.
        this.selectedIndex = -1;
        this.layoutResId = R.layout.current_provider_item_layout;
        this.showRadioButtons = false;
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.weatherByProviderId = providerWeatherInfoMap;
        this.items = items;
    }

    public void setShowWeather(boolean on) {
        showWeather = on;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        // A recycled convertView is reused as is, so it must come from the same layout, since its
        // children are found by id.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
        }

        ProviderItem item = (ProviderItem) getItem(position);
        String title = item.providerName;
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        TextView summaryView = (TextView) view.findViewById(R.id.summary);
        // The summary line is hidden when the note is null or empty.
        boolean visible = !TextUtils.isEmpty(item.note);
        summaryView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            summaryView.setText(item.note);
        }

        if (showRadioButtons) {
            RadioButton button = (RadioButton) view.findViewById(R.id.radio_button);
            // The listener is cleared before setChecked so that binding a recycled button does not
            // report the programmatic check as a user pick, which would move the selection and
            // dispatch a spurious event.
            button.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
            boolean on = position == this.selectedIndex;
            button.setChecked(on);
            // Captures this row's position; setSelectedIndex redraws every row, which unchecks the
            // previously checked one.
            button.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    setSelectedIndex(position);
                    selectionEvents.dispatch(null);
                }
            });
        } else {
            View selectorView = view.findViewById(R.id.selector);
            boolean selected = this.selectedIndex == position;
            // Selector mode marks the selected row through its activated state.
            selectorView.setActivated(selected);
            if (selected) {
                selectedView = view;
            }
        }

        ProviderWeatherInfo info = weatherByProviderId.get(item.providerId);
        TextView temperatureView = (TextView) view.findViewById(R.id.temperature);
        ImageView iconView = (ImageView) view.findViewById(R.id.weather_icon);
        // Weather views change only when showWeather is on; otherwise they keep whatever the
        // layout or recycled view held.
        if (showWeather && weatherByProviderId != null) {
            // No weather yet for this provider: temperature and icon are hidden and the progress
            // view is shown.
            if (info == null) {
                temperatureView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            } else {
                // A null temperature hides only the text; the icon is still shown.
                if (info.temperatureText == null) {
                    temperatureView.setVisibility(View.GONE);
                } else {
                    temperatureView.setVisibility(View.VISIBLE);
                    temperatureView.setText(info.temperatureText);
                }

                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(info.iconResId);
                view.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }

        return view;
    }

    private View.OnClickListener selectorTouchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }

            selectedView = view;
            view.setSelected(true);
        }
    };

    public void setLayoutResId(int resId) {
        layoutResId = resId;
    }

    /**
     * notifyDataSetChanged makes every visible row bind again against the new index.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void setShowRadioButtons(boolean on) {
        showRadioButtons = on;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Weather for one provider row: an icon resource and an optional temperature text.
     */
    public static class ProviderWeatherInfo {
        public int iconResId;
        public String temperatureText;

        public ProviderWeatherInfo() {
        }
    }
}

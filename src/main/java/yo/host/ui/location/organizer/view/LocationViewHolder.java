/*
 * Fills a location row from a LocationItem and routes its taps to the shared ItemController. Rows
 * are reused, so bind resets most visibilities and listeners on each call. The summary, weather
 * and time views are optional and skipped when the layout lacks them. The progress bar and
 * use-current button are touched only for the home (selected) item.
 */
package yo.host.ui.location.organizer.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import yo.app.R;

public class LocationViewHolder extends BaseViewHolder<LocationItem> {
    private final ItemController controller;
    private final View weatherSection;
    private final TextView titleView;
    private final ImageView iconView;
    private final View infoButton;
    private final TextView summaryView;
    private final ProgressBar progressBar;
    private final Button useCurrentButton;
    private final TextView timeView;

    /**
     * draggable comes from the adapter and controls whether the swipe handler may remove this row.
     */
    public LocationViewHolder(View view, ItemController controller, boolean draggable) {
        super(view);
        this.controller = controller;
        this.draggable = draggable;
        titleView = view.findViewById(R.id.title);
        iconView = view.findViewById(R.id.icon);
        infoButton = view.findViewById(R.id.info_button);
        summaryView = view.findViewById(R.id.summary);
        progressBar = view.findViewById(R.id.progress_bar);
        useCurrentButton = view.findViewById(R.id.use_current_button);
        view.findViewById(R.id.use_current_button_container);


        weatherSection = view.findViewById(R.id.weather);
        timeView = view.findViewById(R.id.time);
    }

    @Override
    public void bind(int position, LocationItem item) {
        boolean isHome = item.selected;
        titleView.setText(item.title);
        boolean isLocked = item.locked;
        // A locked item hides the icon even when one is set, and resource id 0 means no icon.
        boolean hasIcon = item.iconResId != 0 && !isLocked;
        iconView.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
        if (hasIcon) {
            iconView.setImageResource(item.iconResId);
        }
        infoButton.setVisibility(item.infoVisible ? View.VISIBLE : View.GONE);
        infoButton.setOnClickListener((View v) -> {
            controller.onInfoClick(item);
        });
        if (hasIcon && item.iconClickable) {
            iconView.setEnabled(true);
            // The icon listener removes itself before dispatching, so a second tap before the next
            // bind does nothing.
            iconView.setOnClickListener((View v) -> {
                iconView.setOnClickListener(null);
                controller.onIconClick(item);
            });
        } else {
            iconView.setEnabled(false);
            iconView.setOnClickListener(null);
        }
        itemView.setOnClickListener((View v) -> {
            controller.onItemClick(item);
        });

        //home item only
        boolean useSummaryVisible = !TextUtils.isEmpty(item.hintText);
        boolean useCurrentVisible = isHome && item.actionVisible;
        if (summaryView != null) {
            summaryView.setVisibility(useSummaryVisible ? View.VISIBLE : View.GONE);
        }
        // Setting the text assumes summaryView exists whenever an item has hint text.
        if (useSummaryVisible) {
            summaryView.setText(item.hintText);
        }
        if (isHome) {
            // For the home row, the spinner is visible exactly when the item is locked, and the
            // use-current button follows actionVisible.
            progressBar.setVisibility(isLocked ? View.VISIBLE : View.GONE);
            useCurrentButton.setVisibility(item.actionVisible ? View.VISIBLE : View.GONE);
        }
        // The button's icon, label and click listener are refreshed only when it is shown.
        if (useCurrentVisible) {
            MaterialButton useCurrentMaterialButton = (MaterialButton) useCurrentButton;
            useCurrentMaterialButton.setIconResource(item.actionIconResId);
            useCurrentMaterialButton.setIconPadding(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin));
            useCurrentButton.setText(item.actionLabel);
            useCurrentButton.setOnClickListener((View v) -> {
                controller.onUseCurrentClick(item);
            });
        }
        if (weatherSection != null) {
            // The weather block stays visible while loading, even before data exists. Temperature
            // and icon appear only once weather is set, and the spinner follows weatherLoading
            // alone, so both can show together.
            boolean weatherVisible = item.weatherLoading || item.weather != null;
            weatherSection.setVisibility(weatherVisible ? View.VISIBLE : View.GONE);
            boolean weatherEnabled = item.weather != null;
            TextView view = weatherSection.findViewById(R.id.temperature);
            view.setVisibility(weatherEnabled ? View.VISIBLE : View.GONE);
            ImageView iconView = weatherSection.findViewById(R.id.icon);
            iconView.setVisibility(weatherEnabled ? View.VISIBLE : View.GONE);
            if (weatherEnabled) {
                view.setText(item.weather.getTemperature());
                iconView.setImageResource(item.weather.getIconResId());
            }
            ProgressBar bar = weatherSection.findViewById(R.id.progress);
            bar.setVisibility(item.weatherLoading ? View.VISIBLE : View.GONE);
        }
        // A null localTime hides the time view.
        boolean timeVisible = timeView != null && item.localTime != null;
        if (timeView != null) {
            timeView.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        }
        if (timeVisible) {
            timeView.setText(item.localTime);
        }
    }
}

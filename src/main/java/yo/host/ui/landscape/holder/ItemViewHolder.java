package yo.host.ui.landscape.holder;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.ui.text.ViewVisibilityKt;
import rs.lib.mp.time.DateUtil;
import yo.app.R;

/**
 * Holder that draws one landscape tile with its badges, title, footer and click handling.
 */
public final class ItemViewHolder extends BaseItemViewHolder {
    private final ViewGroup bottomRightIcon;
    private final ImageView newIcon;
    private final ImageView newLockedIcon;
    private final ImageView lockedIcon;
    private final View selector;
    private final View tint;
    private final View title_container;
    private final ImageView trialIcon;
    private final TextView title;
    private final ImageView picture;
    private final View footer;
    private final TextView footerText;
    private final ItemActionListener model;
    private Drawable placeholder;

    public ItemViewHolder(View view, ItemActionListener itemActionListener) {
        super(view);
        this.model = itemActionListener;
        this.title_container = view.findViewById(R.id.title_container);
        View findViewById = this.title_container.findViewById(R.id.text);
        this.title = (TextView) findViewById;
        View findViewById2 = this.title_container.findViewById(R.id.iv_trial);
        this.trialIcon = (ImageView) findViewById2;
        View findViewById3 = view.findViewById(R.id.picture);
        this.picture = (ImageView) findViewById3;
        View findViewById4 = view.findViewById(R.id.tint);
        this.tint = findViewById4;
        View findViewById5 = view.findViewById(R.id.selector);
        this.selector = findViewById5;
        View findViewById6 = view.findViewById(R.id.iv_locked);
        this.lockedIcon = (ImageView) findViewById6;
        View findViewById7 = view.findViewById(R.id.iv_new_locked);
        this.newLockedIcon = (ImageView) findViewById7;
        View findViewById8 = view.findViewById(R.id.iv_new);
        this.newIcon = (ImageView) findViewById8;
        View findViewById9 = view.findViewById(R.id.bottom_right_icon);
        this.bottomRightIcon = (ViewGroup) findViewById9;
        View findViewById10 = view.findViewById(R.id.footer);
        this.footer = findViewById10;
        View findViewById11 = this.footer.findViewById(R.id.text);
        this.footerText = (TextView) findViewById11;
    }

    /**
     * Used as the lock icon's image when a hidden item is still locked; null until set.
     */
    public final void setPlaceholder(Drawable drawable) {
        this.placeholder = drawable;
    }

    @Override
    public void bind(int position, CategoryViewItem categoryViewItem, final LandscapeViewItem landscapeViewItem) {
        String thumbnailUrl = landscapeViewItem.thumbnailUrl;
        // Images load only for enabled categories and only when a thumbnail URL exists.
        if (categoryViewItem.getEnabled() && !TextUtils.isEmpty(thumbnailUrl)) {
            this.model.loadImage(position, landscapeViewItem, this.picture);
        }
        // Hidden items pick badges from seen and unlocked, other items from seen and live, so each
        // branch sets all three icons.
        if (landscapeViewItem.hidden) {
            boolean seen = landscapeViewItem.seen;
            boolean unlocked = landscapeViewItem.unlocked;
            this.lockedIcon.setVisibility(unlocked ? View.GONE : View.VISIBLE);
            if (!unlocked) {
                this.lockedIcon.setImageDrawable(this.placeholder);
            }
            ViewVisibilityKt.setVisibleOrGone(this.newLockedIcon, seen && !unlocked);
            ViewVisibilityKt.setVisibleOrGone(this.newIcon, seen && unlocked);
        } else {
            boolean seen = landscapeViewItem.seen;
            boolean live = landscapeViewItem.live;
            ViewVisibilityKt.setVisibleOrGone(this.newIcon, seen && !live);
            ViewVisibilityKt.setVisibleOrGone(this.lockedIcon, !seen && live);
            ViewVisibilityKt.setVisibleOrGone(this.newLockedIcon, seen && live);
        }
        View view = this.title_container;
        ViewVisibilityKt.setVisibleOrGone(view, landscapeViewItem.pinned);
        if (landscapeViewItem.pinned) {
            String titleText = landscapeViewItem.previewUrl;
            // The text comes from previewUrl; the title is hidden when it is empty.
            this.title.setVisibility(!TextUtils.isEmpty(titleText) ? View.VISIBLE : View.GONE);
            this.title.setText(titleText);
            View view2 = this.itemView;
            Resources resources = view2.getContext().getResources();
            int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.half_content_margin);
            // Selected items drop the left padding, and the trial icon is shown in its place.
            if (landscapeViewItem.selected) {
                dimensionPixelSize = 0;
            }
            ViewVisibilityKt.setVisibleOrGone(this.trialIcon, landscapeViewItem.selected);
            // Only the left padding changes; the other three sides keep their current values.
            this.title.setPadding(dimensionPixelSize, this.title.getPaddingTop(), this.title.getPaddingRight(), this.title.getPaddingBottom());
        }
        // Listeners are cleared first so a recycled view carries none from its previous item while
        // being updated.
        this.itemView.setOnLongClickListener(null);
        View view3 = this.itemView;
        view3.setOnFocusChangeListener(null);
        this.itemView.setOnClickListener(null);
        this.selector.setActivated(landscapeViewItem.premium);
        // On desktop a premium item is marked selected and takes focus.
        if (DisplayInfo.isDesktop && landscapeViewItem.premium) {
            View view4 = this.itemView;
            view4.setSelected(true);
            this.itemView.requestFocus();
        }
        // INVISIBLE, so the tint keeps its layout space when hidden.
        this.tint.setVisibility(landscapeViewItem.hasUpdate ? View.VISIBLE : View.INVISIBLE);
        View view5 = this.itemView;
        // Keeps the selected state equal to focus from here on.
        view5.setOnFocusChangeListener(FocusSelectionListener.INSTANCE);
        this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // Position is read at click time, since it may have shifted after binding.
                return model.onItemLongClick(ItemViewHolder.this.getAdapterPosition(), landscapeViewItem);
            }
        });
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DebugLog.log("LandscapeOrganizerFragment", "onItemClick %s -> %d", landscapeViewItem.category,
                        Integer.valueOf(ItemViewHolder.this.getAdapterPosition()));
                model.onItemClick(ItemViewHolder.this.getAdapterPosition(), landscapeViewItem);
            }
        });
        ViewVisibilityKt.setVisibleOrGone(this.bottomRightIcon, landscapeViewItem.newLabel);
        // The footer shows the date only for downloaded items.
        ViewVisibilityKt.setVisibleOrGone(this.footer, landscapeViewItem.downloaded);
        if (landscapeViewItem.downloaded) {
            this.footerText.setText(DateUtil.formatDate(landscapeViewItem.timestamp));
        }
    }
}

/*
 * Binds one LandscapeViewItem into a grid cell: the thumbnail, status badges, an optional title,
 * selection and focus state, an update tint, click handlers and a footer with the download date.
 * Child views are looked up once in the constructor. bind runs again whenever the RecyclerView
 * reuses the holder, so it sets the visibility of each badge, the title container and the footer
 * on every pass. Image loading and click handling go to the ItemActionListener, which receives the
 * adapter position and the item.
 */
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
    /**
     * The listener passed in; it receives image-load requests and the click and long-click events.
     */
    private final ItemActionListener model;
    /**
     * Drawable shown on the locked icon of hidden items that are still locked; while it is unset,
     * that icon shows no image.
     */
    private Drawable placeholder;

    public ItemViewHolder(View view, ItemActionListener itemActionListener) {
        super(view);
        this.model = itemActionListener;
        this.title_container = view.findViewById(R.id.title_container);
        // The title and the footer text share the id text but are looked up inside their own
        // containers, so they resolve to different views.
        this.title = (TextView) this.title_container.findViewById(R.id.text);
        this.trialIcon = (ImageView) this.title_container.findViewById(R.id.iv_trial);
        this.picture = (ImageView) view.findViewById(R.id.picture);
        this.tint = view.findViewById(R.id.tint);
        this.selector = view.findViewById(R.id.selector);
        this.lockedIcon = (ImageView) view.findViewById(R.id.iv_locked);
        this.newLockedIcon = (ImageView) view.findViewById(R.id.iv_new_locked);
        this.newIcon = (ImageView) view.findViewById(R.id.iv_new);
        this.bottomRightIcon = (ViewGroup) view.findViewById(R.id.bottom_right_icon);
        this.footer = view.findViewById(R.id.footer);
        this.footerText = (TextView) this.footer.findViewById(R.id.text);
    }

    public final void setPlaceholder(Drawable drawable) {
        this.placeholder = drawable;
    }

    @Override
    public void bind(int position, CategoryViewItem categoryViewItem, final LandscapeViewItem landscapeViewItem) {
        String thumbnailUrl = landscapeViewItem.thumbnailUrl;
        // Loading is skipped for a disabled category or a null or empty thumbnail URL, since
        // TextUtils.isEmpty covers both.
        if (categoryViewItem.getEnabled() && !TextUtils.isEmpty(thumbnailUrl)) {
            this.model.loadImage(position, landscapeViewItem, this.picture);
        }
        // For hidden items, the locked icon shows while the item is not unlocked, and seen picks a
        // new badge: seen and locked shows newLocked, seen and unlocked shows new, and unseen
        // shows neither.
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
            // For items that are not hidden, live decides the badges: seen and not live shows new,
            // seen and live shows newLocked, unseen and live shows locked, and unseen and not live
            // shows none.
            boolean seen = landscapeViewItem.seen;
            boolean live = landscapeViewItem.live;
            ViewVisibilityKt.setVisibleOrGone(this.newIcon, seen && !live);
            ViewVisibilityKt.setVisibleOrGone(this.lockedIcon, !seen && live);
            ViewVisibilityKt.setVisibleOrGone(this.newLockedIcon, seen && live);
        }
        // The title row appears only for pinned items; for others, the whole container is gone and
        // its children are left untouched.
        ViewVisibilityKt.setVisibleOrGone(this.title_container, landscapeViewItem.pinned);
        if (landscapeViewItem.pinned) {
            // The title text comes from previewUrl, and an empty value hides the title view.
            String titleText = landscapeViewItem.previewUrl;
            this.title.setVisibility(!TextUtils.isEmpty(titleText) ? View.VISIBLE : View.GONE);
            this.title.setText(titleText);
            Resources resources = this.itemView.getContext().getResources();
            int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.half_content_margin);
            // For example, a selected item gets left padding 0 and shows the trial icon, while an
            // unselected one gets half_content_margin pixels and hides the icon.
            if (landscapeViewItem.selected) {
                dimensionPixelSize = 0;
            }
            ViewVisibilityKt.setVisibleOrGone(this.trialIcon, landscapeViewItem.selected);
            // Only the left padding changes; top, right and bottom keep their current values.
            this.title.setPadding(dimensionPixelSize, this.title.getPaddingTop(), this.title.getPaddingRight(), this.title.getPaddingBottom());
        }
        // The old listeners are removed first, so the requestFocus below runs with no focus
        // listener attached; they are attached again further down.
        this.itemView.setOnLongClickListener(null);
        this.itemView.setOnFocusChangeListener(null);
        this.itemView.setOnClickListener(null);
        // The selector's activated state follows the premium flag.
        this.selector.setActivated(landscapeViewItem.premium);
        // On desktop, a premium item is marked selected and takes focus as soon as it is bound.
        if (DisplayInfo.isDesktop && landscapeViewItem.premium) {
            this.itemView.setSelected(true);
            this.itemView.requestFocus();
        }
        // INVISIBLE, so the tint keeps its layout space when hidden.
        this.tint.setVisibility(landscapeViewItem.hasUpdate ? View.VISIBLE : View.INVISIBLE);
        // From here on, focus changes switch the cell's selected state.
        this.itemView.setOnFocusChangeListener(FocusSelectionListener.INSTANCE);
        this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // The position is read when the click happens rather than when the cell is bound,
                // so it stays current after items move; it can be RecyclerView.NO_POSITION (-1)
                // while the holder is being removed.
                return model.onItemLongClick(ItemViewHolder.this.getAdapterPosition(), landscapeViewItem);
            }
        });
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Logs the item's category and its adapter position at the moment of the click.
                DebugLog.log("LandscapeOrganizerFragment", "onItemClick %s -> %d", landscapeViewItem.category,
                        Integer.valueOf(ItemViewHolder.this.getAdapterPosition()));
                model.onItemClick(ItemViewHolder.this.getAdapterPosition(), landscapeViewItem);
            }
        });
        // The bottom-right icon follows newLabel, and the footer appears only for downloaded
        // items.
        ViewVisibilityKt.setVisibleOrGone(this.bottomRightIcon, landscapeViewItem.newLabel);
        ViewVisibilityKt.setVisibleOrGone(this.footer, landscapeViewItem.downloaded);
        if (landscapeViewItem.downloaded) {
            // The footer shows the download timestamp formatted as a date; for items that are not
            // downloaded, the footer is hidden and its text is left as it was.
            this.footerText.setText(DateUtil.formatDate(landscapeViewItem.timestamp));
        }
    }
}

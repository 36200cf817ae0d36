/*
 * Presents each search-result Row as a single label view instead of leanback's header-plus-items
 * row. It removes the header presenter, switches off the default select effect and selection
 * callbacks, and binds the label to the row header's name. Clicking a result forwards the header
 * item and the Row to the row's OnItemViewClickedListener, and focus toggles the label's selected
 * state. Each view holder also gets a ResultRowCallback, an ItemBridgeAdapter subclass that
 * forwards child clicks and syncs activated state. That callback is cleared on unbind.
 */
package yo.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.Row;

import yo.app.R;

public class LocationSearchAdapter extends RowPresenter {
    public LocationSearchAdapter() {
        // With a null header presenter no header view is built, so the label in the result layout
        // is the only title.
        setHeaderPresenter((RowHeaderPresenter)null);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
        super.initializeRowViewHolder(vh);
        ResultViewHolder viewHolder = (ResultViewHolder) vh;
        // Created once per holder and reused across binds; onUnbindRowViewHolder clears it.
        viewHolder.rowListener = new ResultRowCallback(viewHolder);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent skips the XML root's layout params until the RecyclerView
        // attaches the view.
        View resultView = inflater.inflate(R.layout.location_search_result_item, null);
        return new ResultViewHolder(resultView, this);
    }

    @Override
    public final boolean isUsingDefaultSelectEffect() {
        // Declared final and false, so the row is never dimmed by the default effect and
        // onSelectLevelChanged can stay empty.
        return false;
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder vh) {
        // empty
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
        final ResultViewHolder viewHolder = (ResultViewHolder) vh;
        // The bridge adapter is cleared before the base unbind runs.
        viewHolder.rowListener.clear();
        super.onUnbindRowViewHolder(viewHolder);
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        Row result = (Row) item;
        final ResultViewHolder viewHolder = (ResultViewHolder) vh;
        viewHolder.label.setText(result.getHeaderItem().getName());
        // The listener is fetched at click time, so one set after binding still fires, and a
        // missing one makes the click a no-op.
        viewHolder.view.setOnClickListener(view-> {
            if (viewHolder.getOnItemViewClickedListener() != null) {
                // The same holder is passed as both the item view holder and the row view holder,
                // with the header item as the clicked item.
                viewHolder.getOnItemViewClickedListener().onItemClicked(viewHolder, result.getHeaderItem(), viewHolder, item);
            }
        });

        viewHolder.view.setOnFocusChangeListener((v, hasFocus)-> {
            // Mirrors focus into the label's selected state.
            viewHolder.label.setSelected(hasFocus);
        });
    }

    @Override
    public void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
        // empty
    }

    /**
     * The result card view holder.
     */
    public static class ResultViewHolder extends RowPresenter.ViewHolder {
        public LocationSearchResultTextView label;
        ItemBridgeAdapter rowListener;

        public ResultViewHolder(View view, LocationSearchAdapter adapter) {
            super(view);

            label = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
        }
    }

    class ResultRowCallback extends ItemBridgeAdapter {
        ResultViewHolder holder;

        ResultRowCallback(ResultViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onBind(ItemBridgeAdapter.ViewHolder vh) {
            // A click listener is attached only if a row listener exists at bind time. The inner
            // check repeats because the listener may be removed later.
            if (holder.getOnItemViewClickedListener() != null) {
                vh.getViewHolder().view.setOnClickListener(view -> {
                    if (holder.getOnItemViewClickedListener() != null) {
                        holder.getOnItemViewClickedListener().onItemClicked(vh.getViewHolder(), vh.getItem(), holder, holder.getRow());
                    }
                });
            }
        }

        @Override
        protected void onCreate(ItemBridgeAdapter.ViewHolder vh) {
            View itemView = vh.itemView;
            if (itemView instanceof ViewGroup) {
                // A transition group makes the item move as one unit during transitions, rather
                // than its children separately.
                TransitionHelper.setTransitionGroup((ViewGroup) itemView, true);
            }
        }

        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder vh) {
            // Copies the row holder's activated state onto the child view each time it is
            // attached.
            holder.syncActivatedStatus(vh.itemView);
        }

        @Override
        public void onAddPresenter(Presenter presenter, int type) {
        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder vh) {
        }
    }
}

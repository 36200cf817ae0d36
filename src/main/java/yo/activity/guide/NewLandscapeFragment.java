/*
 * Shows newly added landscapes as a vertical list of categories, each holding a horizontal row of
 * square thumbnails. The data comes from NewLandscapeViewModel: onCreateView observes its
 * categories LiveData and asks it to load, and each update replaces the adapter's list. onResume
 * and onStop are forwarded to the view model. A thumbnail tap is reported through selectLandscape.
 * All rows share one RecycledViewPool, so landscape holders move between rows as they scroll.
 */
package yo.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import app.core.DebugLog;
import app.render.Vector2;

import yo.app.R;
import yo.host.ui.landscape.cardimage.GridSizer;
import yo.host.ui.landscape.thumbnail.ImageViewThumbnailLoader;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;

public class NewLandscapeFragment extends Fragment {

    private RecyclerView categoriesView;
    private View progressBar;
    private ImageViewThumbnailLoader imageLoader;
    private NewLandscapeViewModel viewModel;
    /**
     * Shared by every row's RecyclerView, so landscape holders created for one category can be
     * reused by another.
     */
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    private int landscapeSize;
    private CategoryAdapter categoryAdapter;
    /**
     * Cleared by the first thumbnail tap, then passed to the thumbnail loader's dispose when the
     * view is destroyed.
     */
    private boolean clickable = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.new_landscapes_fragment, container, false);

        // The GridSizer column-count value is used as the pixel size for thumbnail loading and as
        // each cell's width and height.
        landscapeSize = GridSizer.instance.getColumnCount(getActivity());
        imageLoader = new ImageViewThumbnailLoader(getActivity());
        imageLoader.setThumbnailSize(new Vector2(landscapeSize, landscapeSize));
        progressBar = result.findViewById(R.id.progress_bar);

        categoriesView = result.findViewById(R.id.categories);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        categoriesView.setLayoutManager(layoutManager);
        // Scoped to this fragment, so the view model and its pending notified marks survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(NewLandscapeViewModel.class);
        viewModel.getCategories().observe(this, this::showCategories);
        // Starts with an empty list, so the adapter reports zero items before the first load
        // arrives.
        categoryAdapter = new CategoryAdapter(Collections.emptyList());
        categoriesView.setAdapter(categoryAdapter);
        // The load can deliver synchronously through setValue when the showcase is cached. That is
        // why the observer and adapter are set up first.
        viewModel.loadCategories();

        return result;
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug("NewLandscapeFragment", "onDestroyView");
        imageLoader.dispose(clickable);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.logDebug("NewLandscapeFragment", "onStart");
    }

    @Override
    public void onStop() {
        viewModel.onStop();
        super.onStop();
    }

    private void showLoading(boolean value) {
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        categoriesView.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Each result replaces the whole list and rebinds every row; no diffing is done.
     */
    private void showCategories(List<CategoryViewItem> categories) {
        showLoading(false);

        categoryAdapter.categories = categories;
        categoryAdapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        private List<CategoryViewItem> categories;

        public CategoryAdapter(List<CategoryViewItem> categories) {
            this.categories = categories;
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            CategoryViewItem item = categories.get(position);
            holder.bindCategory(position, item);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.new_landscapes_category_view_item, parent, false);
            CategoryViewHolder result = new CategoryViewHolder(view);
            return result;
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final RecyclerView landscapeList;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            landscapeList = itemView.findViewById(R.id.list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            landscapeList.setLayoutManager(layoutManager);
            landscapeList.setRecycledViewPool(recycledViewPool);
            landscapeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // While a row is dragged or settling, the vertical list is frozen so the
                    // gesture stays horizontal. Returning to idle unfreezes it.
                    categoriesView.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            });
        }

        public void bindCategory(int position, CategoryViewItem item) {
            title.setText(item.getTitle());
            // A recycled holder keeps its adapter, so only the landscape list is swapped and the
            // existing row adapter is reused.
            if (landscapeList.getAdapter() == null) {
                LandscapeAdapter adapter = new LandscapeAdapter(item.getItems());
                landscapeList.setAdapter(adapter);
            }
            else {
                ((LandscapeAdapter) landscapeList.getAdapter()).setLandscapes(item.getItems());
            }

        }

    }

    private class LandscapeAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {

        private List<LandscapeViewItem> landscapes = Collections.emptyList();

        public LandscapeAdapter(List<LandscapeViewItem> landscapes) {
            this.landscapes = landscapes;
        }

        @Override
        public void onBindViewHolder(LandscapeViewHolder holder, int position) {
            LandscapeViewItem item = landscapes.get(position);
            holder.bindLandscape(position, item);
        }

        @Override
        public int getItemCount() {
            return landscapes.size();
        }

        public void setLandscapes(List<LandscapeViewItem> landscapes) {
            this.landscapes = landscapes;
            notifyDataSetChanged();
        }

        @Override
        public LandscapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.new_landscapes_landscape_view_item, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Cells are square, landscapeSize pixels a side, matching the thumbnail size set on
            // the loader.
            layoutParams.width = Math.round(landscapeSize);
            layoutParams.height = Math.round(landscapeSize);

            LandscapeViewHolder result = new LandscapeViewHolder(view);
            return result;
        }
    }

    private class LandscapeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;

        public LandscapeViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }

        public void bindLandscape(int position, LandscapeViewItem item) {
            String url = item.thumbnailUrl;
            // The placeholder is set first because a recycled holder may still show the previous
            // landscape's image. Items without a thumbnail URL keep the placeholder.
            thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder);
            if (!TextUtils.isEmpty(url)) {
                imageLoader.load(position, item, thumbnail);
            }
            // The listener is set on every bind, so it captures the current item and not one from
            // an earlier binding.
            itemView.setOnClickListener(view -> {
                clickable = false;
                viewModel.selectLandscape(item);
            });
        }

    }
}

package yo.host.ui.landscape.category;

import android.content.Intent;
import android.os.Bundle;

import app.base.ui.FragmentHostActivity;

import yo.app.R;
import yo.host.Host;

public final class LandscapeCategoryItemsActivity extends FragmentHostActivity<CategoryItemsFragment> {
    public LandscapeCategoryItemsActivity() {
        // The container id must exist in landscape_category_items_activity.
        super(Host.geti().threadController, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_category_items_activity);
    }

    @Override
    protected CategoryItemsFragment doCreateFragment(Bundle savedInstanceState) {
        CategoryItemsFragment fragment = new CategoryItemsFragment();
        Intent intent = getIntent();
        // Extras become fragment arguments, which the view model later reads through
        // startWithArgs.
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}

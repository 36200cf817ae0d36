/*
 * Hosts a LandscapeCategoryItemsFragment in the landscape_category_items_activity layout, passing
 * the launching intent's extras unchanged as the fragment's arguments. Unlike the card activity,
 * back presses are not offered to the fragment and get default handling.
 */
package yo.host.ui.landscape.category;

import android.content.Intent;
import android.os.Bundle;

import app.ui.base.BaseActivity;

import yo.app.R;
import yo.host.Host;

public final class LandscapeCategoryItemsActivity extends BaseActivity<LandscapeCategoryItemsFragment> {
    public LandscapeCategoryItemsActivity() {
        super(Host.geti().threadController, R.id.fragment_container);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_category_items_activity);
    }

    @Override
    protected LandscapeCategoryItemsFragment createFragment(Bundle savedInstanceState) {
        LandscapeCategoryItemsFragment fragment = new LandscapeCategoryItemsFragment();
        Intent intent = getIntent();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}

/*
 * Hosts the location picker screen. It gives the base activity the app's load requester and the
 * fragment placeholder id, and supplies a new LocationPickerFragment as its content. On back it
 * asks that fragment first and lets the activity close only when the fragment does not consume the
 * press.
 */
package yo.host.ui.location;

import android.os.Bundle;

import app.ui.base.BaseActivity;

import yo.app.R;
import yo.host.YoHost;

public class LocationPickerActivity extends BaseActivity<LocationPickerFragment> {
    public LocationPickerActivity() {
        super(YoHost.getInstance().loadRequester, R.id.fragment_placeholder);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    @Override
    protected void handleBack() {
        LocationPickerFragment fragment = getCurrentFragment();
        if (fragment == null || !fragment.consumesBackPress()) {
            super.onBackPressed();
        }

        // Called on every back press; when the activity is finishing it removes the exit
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected LocationPickerFragment createFragment(Bundle savedInstanceState) {
        return new LocationPickerFragment();
    }
}

/*
 * Hosts a single LandscapeOrganizerBrowseFragment in the content view, added only on first
 * creation.
 */
package yo.tv.landscapes;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * TV landscape organizer: the leanback browser of landscape categories, started with the
 * organizer's intent extras as the fragment arguments.
 */
public class TvLandscapeOrganizerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second one.
        if (savedInstanceState != null) return;
        LandscapeOrganizerBrowseFragment fragment = new LandscapeOrganizerBrowseFragment();
        Bundle args = getIntent().getExtras();
        // An empty bundle is used when there are no extras, so the fragment always gets arguments.
        fragment.setArguments(args != null ? args : new Bundle());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}

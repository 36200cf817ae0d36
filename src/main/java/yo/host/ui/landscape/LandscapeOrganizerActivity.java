/*
 * Shows the landscape organizer fragment full-screen and turns the result its view model publishes
 * into this activity's result. The fragment is created with the intent's extras, and the activity
 * waits for it to attach before reaching its view model. The activity finishes as soon as a result
 * arrives, and back presses go to the fragment first.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import app.ui.base.BaseActivity;
import yo.host.YoHost;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;

/**
 * The landscape organizer as a screen of its own (opened by the wallpaper settings, the location
 * properties and TV): the organizer fragment with the intent's extras as its arguments; its
 * result is the activity's result, written as the main screen's organizer writes it.
 */
public class LandscapeOrganizerActivity extends BaseActivity<LandscapeOrganizerFragment> {

    public LandscapeOrganizerActivity() {
        // The fragment is placed straight into the window's content view.
        super(YoHost.geti().loadRequester, android.R.id.content);
    }

    /**
     * Empty because the fragment supplies the whole layout.
     */
    @Override
    protected void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected LandscapeOrganizerFragment createFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment fragment = new LandscapeOrganizerFragment();
        Bundle args = getIntent().getExtras();
        // An empty bundle stands in when there are no extras, since the fragment's onCreate reads
        // its arguments with requireArguments.
        fragment.setArguments(args != null ? args : new Bundle());
        // The view model is fetched only once the fragment is attached. The observer is tied to
        // this activity's lifecycle, and the first result ends the activity.
        fragment.getAttachedSignal().add(f -> ViewModelProviders.of(fragment).get(LandscapeViewModel.class)
                .getResultLiveData().observe(this, result -> {
                    Intent data = new Intent();
                    result.writeTo(data);
                    setResult(result.resultCode, data);
                    finish();
                }));
        return fragment;
    }

    @Override
    protected void handleBack() {
        LandscapeOrganizerFragment fragment = getCurrentFragment();
        // The fragment gets the back press first; only when it declines does the screen close.
        if (fragment == null || !fragment.onBackPressed()) finish();
    }
}

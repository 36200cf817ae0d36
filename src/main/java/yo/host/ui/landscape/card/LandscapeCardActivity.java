/*
 * Hosts a LandscapeCardFragment whose arguments are the launching intent's extras, passed on
 * unchanged. Back presses reach the fragment first, and the activity falls back to default back
 * handling only when the fragment reports that it did not consume the press.
 */
package yo.host.ui.landscape.card;

import android.content.Intent;
import android.os.Bundle;

import app.ui.base.BaseActivity;

import yo.app.R;
import yo.host.Host;

public final class LandscapeCardActivity extends BaseActivity<LandscapeCardFragment> {
    public LandscapeCardActivity() {
        super(Host.geti().threadController, R.id.fragment_container);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }

    @Override
    public void onBackPressed() {
        // A true result from the fragment means it handled the press, so the activity's own back
        // handling is skipped.
        if (getCurrentFragment().handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        Intent intent = getIntent();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}

/*
 * Activity that hosts the TV screen from the tv_activity layout, which must contain a
 * TvRootFragment with id tv_root_fragment. Back presses and new intents go to that fragment.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.DisplayInfo;

import yo.app.R;

public class TvActivity extends FragmentActivity {

    public TvActivity() {
        // Set in the constructor so the flag is already true before onCreate inflates fragments
        // that read it.
        DisplayInfo.isDesktop = true;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // Back is consumed when the root fragment returns true; otherwise the activity's default
        // back handling runs.
        if (((TvRootFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((TvRootFragment) getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment)).handleIntent(intent);
    }
}

/*
 * Hosts the TV settings screens: once the app host is ready it adds the main settings fragment as
 * the root, but only on a fresh start, since restored state brings its fragments back. Back
 * presses go to the current settings fragment first.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import yo.host.YoHost;

@TargetApi(11)
public class TvSettingsActivity extends Activity {
	private boolean destroyed;

	@Override
	public void onBackPressed() {
		GuidedStepFragment fragment = GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager());
		if (fragment == null) {
			super.onBackPressed();
			return;
		}

		// When isMultiSelect returns true, the fragment showed a dialog that pops the screen
		// itself.
		if (fragment instanceof BaseSettingsFragment && ((BaseSettingsFragment)fragment).isMultiSelect()) {
			// The fragment has handled the back press itself
			return;
		}

		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YoHost.getInstance().whenReady(() -> {
			// The ready callback can arrive after the activity is destroyed, so it adds no
			// fragment then.
			if (destroyed) {
				return;
			}
			if (savedInstanceState == null) {
				GuidedStepFragment.addAsRoot(this, new MainSettingsFragment(), android.R.id.content);
			}
		});
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

}

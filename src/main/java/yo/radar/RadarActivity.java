/*
 * Activity for the radar map. setUpContent hides the action bar and inflates the map layout.
 * createFragment supplies a new RadarFragment to the base class, which receives the host's load
 * requester and the fragment container id.
 */
package yo.radar;

import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseActivity;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;

public class RadarActivity extends BaseActivity {

	public RadarActivity() {
		super(YoHost.getInstance().loadRequester, R.id.fragment_container);
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}

		// If inflating fails, the activity shows a localized error toast and finishes without
		// going on with setup.
		try {
			this.setContentView(R.layout.activity_map);
		} catch (InflateException e) {
			Toast.makeText(this, LocaleManager.getString("Error"), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new RadarFragment();
	}
}

/*
 * Hosts LocationPropertiesFragment in a toolbar activity; the base class gets the host's load
 * requester and the container id that receives the fragment createFragment returns. setUpContent
 * must install the toolbar with setSupportActionBar before getSupportActionBar is used, and routes
 * the toolbar's navigation click to onBackPressed.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ui.base.BaseActivity;

import yo.app.R;
import yo.host.YoHost;

public class LocationPropertiesActivity extends BaseActivity {
	public LocationPropertiesActivity() {
		super(YoHost.getInstance().loadRequester, R.id.fragment_container);
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		setContentView(R.layout.location_properties_activity);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(v -> {
			onBackPressed();
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new LocationPropertiesFragment();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

}

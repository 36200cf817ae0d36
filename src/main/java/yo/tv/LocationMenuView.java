/*
 * Relative layout holding the four location menu buttons, looked up by id once inflation finishes,
 * and linking its buttons to the locations fragment of the parent NavigationView.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {
	public LocationMenuButton deleteBetaButton;
	public LocationMenuButton upButton;
	public LocationMenuButton downButton;
	public LocationMenuButton deleteButton;
	
	public LocationMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocationsFragment getNavigationFragment() {
		// Assumes the direct parent is a NavigationView; LocationMenuButton relies on this to
		// route left focus.
		return ((NavigationView)getParent()).locationsFragment;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These fields stay null until inflation completes; a view of another type under one of
		// these ids would throw ClassCastException here.
		deleteBetaButton = (LocationMenuButton) findViewById(R.id.delete_beta_button);
		upButton = (LocationMenuButton) findViewById(R.id.up_button);
		downButton = (LocationMenuButton) findViewById(R.id.down_button);
		deleteButton = (LocationMenuButton) findViewById(R.id.delete_button);
	}

}

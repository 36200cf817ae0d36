/*
 * projectY takes the parent's y and adds the vertical shift that the view's land reports at the
 * point's depth.
 */
package app.halloween;

import app.core.FlingPhysics;

import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * The perspective of the Americana streets. The streets lie on the land, which shifts with the
 * parallax of the view, so the screen height of a depth follows the land's shift at that depth.
 */
public class AmericanaProjector extends FlingPhysics {
	private LandscapeView myView;

	public AmericanaProjector(LandscapeView view) {
		myView = view;
	}

	@Override
	public float projectY(float x, float z) {
		float y = super.projectY(x, z);
		LandscapeView view = myView;
		if (view == null || view.land == null) return y;
		// Depth z is divided by the view's pixels per meter before the land is asked for its
		// shift.
		Point2 shift = view.land.projectShiftAtDistance(z / view.getPixelsPerMeter());
		return y + shift.getY();
	}

	@Override
	public void reset() {
		// After reset the view is dropped, so projectY returns the parent's y unchanged.
		myView = null;
		super.reset();
	}
}

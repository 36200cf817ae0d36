/*
 * Top of the landscape part tree: owns a container added to the landscape and cascades attach,
 * detach and dispose to its child parts.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObjectContainer;

public class LandscapeRootPart extends LandscapePart {
	public LandscapeRootPart(Landscape landscape) {
		super();
		setLandscape(landscape);
		dob = new DisplayObjectContainer();
		landscape.addChild(dob);
	}
	
	@Override
	public void attach() {
		isStarted = true;
		isAttached = true;
		attachChildren();
	}

	@Override
	public void detach() {
		isStarted = false;
		isAttached = false;
		detachChildren();
	}

	@Override
	public void dispose() {
		// Relies on each child's dispose removing it from myChildren; otherwise this loop never
		// ends.
		while(myChildren.size() != 0) {
			myChildren.get(0).dispose();
		}
		myChildren = new ArrayList<LandscapePart>();
	}
}

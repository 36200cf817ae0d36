/*
 * Moves a man in profile along a street at his x speed each tick. The walk finishes once he is a
 * body width past the street end he walks toward, and a normal finish then tells the man he has
 * left.
 */
package yo.lib.gl.town.creature;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.Street;

/**
 * A man walks along the street the way he faces until he is past its end, and leaves.
 */
public class StreetWalkScript extends ManScript {
	private final Street myStreet;

	public StreetWalkScript(Man man, Street street) {
		super(man);
		myStreet = street;
	}

	@Override
	protected void doStart() {
		myMan.getManBody().selectArmature("Profile");
		myMan.updateXSpeed();
		startWalkAnimation();
	}

	@Override
	protected void doTick(long deltaMs) {
		float x = myMan.getWorldX() + myMan.vx * deltaMs;
		myMan.setWorldX(x);
		float margin = myMan.getWidth();
		// Direction 2 walks toward larger x and 1 toward smaller; with x2 at 1000 and a width of
		// 40, the walk ends past 1040.
		if (myMan.getDirection() == 2 && x > myStreet.x2 + margin || myMan.getDirection() == 1 && x < myStreet.x1 - margin) {
			finish();
		}
	}

	@Override
	protected void doFinish() {
		if (myIsCancelled || myMan.isDisposed()) return;
		myMan.exited();
	}
}

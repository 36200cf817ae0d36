/*
 * Moves a man between the street and a cafe chair over one fixed 400 ms step, with a walk
 * animation. Going in (3) claims the chair and, when the step ends, hands the man to the chair
 * through selected. Coming out (4) frees the chair, puts him back among the street actors at the
 * chair's position and stops his walk when the step ends. A cancelled entry drops its claim on the
 * chair unless the chair has become busy.
 */
package yo.lib.gl.town.cafe;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

/**
 * A man takes his chair of the cafe (direction 3), coming from the street in front of it, or gets
 * up from it (direction 4) and steps back onto the street.
 */
public class ManCafeEntranceScript extends ManScript {
	private static final long STEP_MS = 400;
	private final CafeChairLocation myChair;
	private final int myDirection;
	private long myTimer = 0;

	public ManCafeEntranceScript(Man man, CafeChairLocation chair, int direction) {
		super(man);
		myChair = chair;
		myDirection = direction;
	}

	@Override
	protected void doStart() {
		myTimer = STEP_MS;
		if (myDirection == 3) {
			myChair.man = myMan;
			myMan.setDirection(3);
			myMan.getManBody().selectArmature("Back");
			startWalkAnimation();
			return;
		}
		if (myChair.man == myMan) myChair.man = null;
		myChair.setBusy(false);
		myMan.setBigThreat(false);
		if (!myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().addActor(myMan);
		myMan.setWorldZ(myChair.z);
		myMan.setWorldX(myChair.x);
		myMan.setDirection(4);
		myMan.getManBody().selectArmature("Front");
		startWalkAnimation();
	}

	@Override
	protected void doTick(long deltaMs) {
		myTimer -= deltaMs;
		if (myTimer > 0) return;
		if (myDirection == 3) {
			finish();
			myChair.selected(myMan);
			return;
		}
		myMan.getManBody().stopAnimation();
		finish();
	}

	@Override
	protected void doFinish() {
		if (myIsCancelled && myDirection == 3 && myChair.man == myMan && !myChair.isBusy()) myChair.man = null;
	}
}

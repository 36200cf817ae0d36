/*
 * Spawns cats that wander a random pedestrian street under CatBrowseScript, using the base class's
 * delay chain with no time or season limit. Each cat's size and speed scale with the host's vector
 * scale, and its bounds are measured from its profile armature. When its script finishes without
 * being cancelled, the cat removes itself from the host and is disposed.
 */
package yo.lib.gl.town.street;

import java.util.List;

import app.core.Orientation;
import app.core.Range;

import rs.lib.gl.armature.ArmatureContainer;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.Point2;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBrowseScript;
import yo.lib.gl.town.man.ClassicCreatureFactory;

public class CatsController extends AbstractStreetSpawnController {
	
	private static final Range  DELAY_DEMO_RANGE = new Range(5 * 1000f, 5 * 1000f);

	/**
	 * Gaps between cats range from 5 seconds to 4 minutes.
	 */
	private static final Range DELAY_RANGE = new Range(5 * 1000f, 4 * 60 * 1000f);

	private Point2 myTempPoint = new Point2();
	
	public CatsController (StreetLife streetLife) {
		super(streetLife);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected int doProvideSaturateCount () {
		// One random draw decides the initial count: below 0.3 gives 1 cat, below 0.05 gives 2,
		// and below 0.0001 gives 3.
		double v = (float)Math.random();
		int count = 0;
		if (v < 0.3) count++;
		if (v < 0.05) count++;
		if (v < 0.0001) count++;
		if (DELAY_RANGE == DELAY_DEMO_RANGE) return 6;
		return count;
	}
	
	@Override
	protected void doSpawn (boolean firstTime) {
		final StreetLife host = myHost;
		final Cat cat = (Cat)ClassicCreatureFactory.create(host.getCreatureContext(), "cat");
		float unit = host.getVectorScale();
		// With a host vector scale of 1, vectorScale is 0.5, animationXSpeed is 40, preferred
		// speed is 0.02 and acceleration is 0.0001.
		cat.vectorScale = unit * 0.5f;
		cat.animationXSpeed = 20.0f / cat.vectorScale;
		float preferredVx = 0.04f * cat.vectorScale;
		cat.setPreferredSpeed(preferredVx);
		// The cat starts at its preferred speed, so it does not accelerate from rest.
		cat.setSpeed(preferredVx);
		cat.acceleration = 0.0002f * cat.vectorScale;
		cat.randomise();
		List<Integer> streetIndices;
		streetIndices = host.manStreetIndices;
		// The street is chosen uniformly from the host's pedestrian street indices, so that list
		// must not be empty.
		int streetIndex = streetIndices.get((int)(Math.random() * streetIndices.size()));
		final Road road = (Street)host.streets.get(streetIndex);
		cat.setDirection(2);
		ArmatureContainer bodySprite = cat.getCatBody();
		// The profile armature is selected before measuring, so the width and height below come
		// from the profile drawing times the cat's scale.
		bodySprite.selectArmature("Profile");
		double direction = road.z2;
		// Depth is chosen uniformly between z2 and z1 of the road.
		cat.setWorldZ((float)(direction + (road.z1 - road.z2) * Math.random()));
		DisplayUtil.measureBounds(bodySprite.display, myTempPoint);
		cat.setWidth(myTempPoint.getX() * cat.getScale());
		cat.setHeight(myTempPoint.getY() * cat.getScale());
		final CatBrowseScript script = new CatBrowseScript(cat);
		// The browse limits extend one cat width past each end of the road, so the cat can walk
		// fully out of view.
		script.left = road.x1 - cat.getWidth();
		script.right = road.x2 + cat.getWidth();

		// Timed spawns enter from off-screen: at the left edge facing direction 2, or, half the
		// time, at the right edge with the direction rotated. The initial batch starts at a random
		// x with a random facing.
		if (firstTime) {
			cat.setWorldX(script.left);
			if (Math.random() < 0.5) {
				cat.setWorldX(script.right);
				cat.setDirection(Orientation.rotateOrientation(cat.getDirection()));
			}
		} else {
			direction = road.x1;
			cat.setWorldX((float)(direction + (road.x2 - road.x1) * Math.random()));
			if (Math.random() < 0.5) cat.setDirection(1);
		}
		script.onFinishCallback = finishedScript -> {
			// A cancelled script leaves the cat alone; only a normal finish removes and disposes
			// it.
			if (finishedScript.isCancelled()) return;
			StreetLife streetLife = myHost;
			// The cat is removed only if it is still a child of the host, then disposed in either
			// case.
			if (streetLife.isChild(cat)) {
				streetLife.removeActor(cat);
			}
			cat.dispose();
		};
		host.addActor(cat);
		cat.runScript(script);
	}
}

/*
 * Hosts a ClassicSky as a landscape part. doStart builds the sky from the stage's texture tasks.
 * doCreateDob returns that sky as the part's display object, or an empty container if the sky does
 * not exist yet. The play state is pushed to the sky on attach and on play changes, and set off on
 * detach. doSpecialEvent handles two named events and reports all others as unhandled.
 */
package yo.lib.gl.stage.sky;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.clouds.AmelieController;
import yo.lib.gl.stage.sky.clouds.CloudsBox;

public class ClassicSkyPart extends LandscapePart {
	private ClassicSky myView;
	
	public ClassicSkyPart(String id, String dob) {
		super(id, dob);
	}

	public ClassicSkyPart(String id) {
		this(id, null);
	}

	/**
	 * Only stores the value; the base implementation is not called.
	 */
	@Override
	public void setDistance (float value) {
		myDistance = value;
	}

	@Override
	protected void doAttach() {
		myView.setPlay(isPlay());
		// NaN means no parallax distance is set, so reflectParallax is skipped.
		if (!Float.isNaN(myParallaxDistance)) {
			reflectParallax();
		}
	}

	@Override
	protected void doReflectParallax() {
	}

	@Override
	protected DisplayObject doCreateDob() {
		return myView != null ? myView : new DisplayObjectContainer();
	}

	@Override
	protected void doDetach() {
		super.doDetach();
		myView.setPlay(false);
	}
	
	@Override
	protected void doDispose() {
		// The null check lets dispose run before doStart or more than once.
		if (myView != null) {
			myView.dispose();
			myView = null;
		}
		super.doDispose();
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (myView != null) myView.setPlay(value);
	}


	@Override
	protected boolean doSpecialEvent(String event) {
		if (CoreUtils.areEqual(event, "amelie")) {
			CloudsBox box = getSkyView().cloudsBox;
			// Returns true even when there is no clouds box, so the event still counts as handled.
			if (box == null) return true;
			AmelieController controller = box.cumulusClouds.getAmelieController();
			if (controller != null) controller.spawnInAll();
			return true;
		}
		else if (CoreUtils.areEqual(event, "debugSpawnPlane")) {
			getSkyView().planeBox.debugSpawnPlane();
			return true;
		}

		// Unknown events return false so the caller knows they were not handled here.
		return false;
	}

	@Override
	protected void doStart() {
		YoStage stage = getYostage();
		myView = new ClassicSky(stage, stage.getTextureController().skyAtlasTask, stage.getTextureController().overcastTextureTask);
		myView.init();
	}

	public ClassicSky getSkyView() {
		return myView;
	}
}

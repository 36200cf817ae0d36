/*
 * Makes the flowers in a foreground season sprite tree sway in the wind and shades them for the
 * current light. When content attaches, each flower inside each child group of the content
 * container gets its own VerticalStick. A DynamicWindModel turns wind speed into a single force
 * that every stick aims at, and wind changes retarget the sticks at once. Stage model changes
 * either rerun the whole update or only reapply the color transform, and play state turns the
 * sticks on or off. The wind model is bound and subscribed in doAttach, unsubscribed in doDetach,
 * and released in doDispose.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import rs.lib.gl.display.DisplayUtil;
import app.render.ThreadStage;

import rs.lib.gl.stick.StickMath;
import rs.lib.gl.stick.VerticalStick;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;

public class FlowerForegroundPart extends SpriteTreeSeasonBook {
	/**
	 * Depth passed to findColorTransform, so every flower is lit as if it stood at this one
	 * distance.
	 */
	private static final float DISTANCE = 10;
	private ArrayList<VerticalStick> mySticks;
	private ArrayList<Float> myGroupXs;
	private DynamicWindModel myWindModel;
	private float myWindForce;
	private float myParallaxDistance;
	/**
	 * Runs on each wind model change: it recomputes the force and retargets every stick, but
	 * leaves enable state and colors alone.
	 */
	private Listener<rs.lib.mp.event.Event> onWindSpeedChange = new Listener<rs.lib.mp.event.Event>() {
		public void onEvent (rs.lib.mp.event.Event event) {
			myWindForce = computeWindForce();
			int len = mySticks.size();
			for (int i = 0; i < len; i++) {
				VerticalStick stick = mySticks.get(i);
				stick.setTarget(getStickForce());
			}
		}
	};

	public FlowerForegroundPart(String dobName) {
		super(dobName);
		myWindForce = 0;
		myParallaxDistance = 100;
		myIsLandRole = false;
		mySticks = new ArrayList<VerticalStick>();
		myGroupXs = new ArrayList<Float>();
		myWindModel = new DynamicWindModel();
	}

	/**
	 * Walks two levels: each direct child of the content container is cast to a group container,
	 * and each child of a group becomes one stick. A null child is logged and skipped. A child
	 * that is not a container throws ClassCastException.
	 */
	private void attachSticks () {
		List<DisplayObject> groups = getContentContainer().getChildren();
		int groupCount = groups.size();
		for (int i = 0; i < groupCount; i++) {
			DisplayObjectContainer group = (DisplayObjectContainer)groups.get(i);
			int flowerCount = group.getChildren().size();
			for (int j = 0; j < flowerCount; j++) {
				DisplayObject flower = group.getChildAt(j);
				if (flower == null) {
					DebugLog.logSevere("FlowerForegroundPart.attachSticks()");
				} else {
					VerticalStick stick = createStick(flower);
					mySticks.add(stick);
				}
			}
		}
	}

	/**
	 * A NaN speed gives zero force, so the sticks settle at rest. Any other speed goes through
	 * StickMath.scaledSignedSquare with the factor 1.5.
	 */
	private float computeWindForce () {
		float speed = myWindModel.getSpeed();
		if (Float.isNaN(speed)) return 0;
		float delta = 1.5f;
		return StickMath.scaledSignedSquare(speed, delta);
	}

	private VerticalStick createStick (DisplayObject flower) {
		VerticalStick stick = new VerticalStick(flower);
		stick.setLabel(flower.name);
		// Each stick gets its own friction from 4 up to but not including 12 (a random value of
		// 0.5 gives 8), so neighbouring flowers do not move in step.
		float friction = (float)(4 + Math.random()*8);
		stick.setFriction(friction);
		float smoothing = 0.9f;
		stick.setSmoothing(smoothing);
		return stick;
	}

	/**
	 * The list is cleared after disposal, so a later attachSticks starts empty instead of adding a
	 * second stick per flower.
	 */
	private void detachSticks () {
		int len = mySticks.size();
		for (int i = 0; i < len; i++) {
			VerticalStick stick = mySticks.get(i);
			stick.dispose();
		}
		mySticks.clear();
	}

	private float getStickForce () {
		return myWindForce;
	}

	/**
	 * Centers the content on the land's scaled width. For a view 1000 wide and land 800 wide at
	 * scale 1.5, the scaled width is 1200 and x = 500 - 600 = -100. The y position uses the
	 * unscaled land height.
	 */
	private void layoutSticks () {
		LandscapeView view = getView();
		LandPart land = view.land;
		float landScale = land.getScale();
		float landWidth = land.getWidth()*landScale;
		
		DisplayObjectContainer dob =  getContentContainer();
		dob.setX(view.getWidth()/2 - landWidth/2);
		dob.setY(land.getHeight());
	}

	private void update () {
		myWindForce = computeWindForce();
		updateSticks();
	}

	private void updateLight () {
		float[] ct = ThreadStage.Companion.getInstance().getTempColorTransform();
		stageModel.findColorTransform(ct, DISTANCE);
		int len = mySticks.size();
		for (int i = 0; i < len; i++) {
			VerticalStick stick = mySticks.get(i);
			DisplayUtil.applyColorTransform(stick.getDisplayObject(), ct);
		}
	}

	/**
	 * When not playing, each stick is disabled and reset before it gets the target. Color is
	 * reapplied in the same pass, so update also covers light.
	 */
	private void updateSticks () {
		boolean play = isPlay();
		float[] ct = ThreadStage.Companion.getInstance().getTempColorTransform();
		stageModel.findColorTransform(ct, DISTANCE);
		int len = mySticks.size();
		for (int i = 0; i < len; i++) {
			VerticalStick stick = mySticks.get(i);
			stick.setEnabled(play);
			if(!play) {
				stick.reset();
			}	
			stick.setTarget(myWindForce);
			DisplayUtil.applyColorTransform(stick.getDisplayObject(), ct);
		}
	}

	@Override
	protected void doAttach() {
		// The wind model gets the stage model and the listener before the superclass attach runs.
		// The listener is removed again in doDetach.
		myWindModel.setStageModel(stageModel);
		myWindModel.onChange.add(onWindSpeedChange);
		myWindModel.setPlay(isPlay());
		super.doAttach();
		reflectParallax();
	}

	@Override
	protected void doContentAttach() {
		attachSticks();
		update();
		layout();
	}

	@Override
	protected void doContentDetach() {
		detachSticks();
		myGroupXs.clear();
	}

	@Override
	protected void doDetach() {
		myWindModel.onChange.remove(onWindSpeedChange);
		super.doDetach();
	}

	@Override
	protected void doDispose () {
		super.doDispose();
		myWindModel.dispose();
		myWindModel = null;
	}

	@Override
	protected void doLayout () {
		// Layout waits for the season content, because layoutSticks positions the content
		// container.
		if(!seasonAttached) return;
		layoutSticks();
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		// This only toggles sticks on or off. Resetting a stopped stick happens in updateSticks.
		int len = mySticks.size();
		for (int i = 0; i < len; i++) {
			VerticalStick stick = mySticks.get(i);
			stick.setEnabled(value);
		}
		myWindModel.setPlay(value);
	}

	@Override
	protected void doReflectParallax () {
		Point2 shift = getView().projectShiftAtDistance(myParallaxDistance);
		dob.setX(shift.getX());
		dob.setY(shift.getY());
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltaMask) {
		super.doStageModelChange(deltaMask);
		// A full or weather change reruns update, which recomputes the force and also recolors.
		// That is why it returns early. A light change alone only recolors.
		if(deltaMask.all | deltaMask.weather) {
			update();
			return;
		}
		if(deltaMask.light) updateLight();
	}

	@Override
	public void setParallaxDistance (float value) {
		myParallaxDistance = value;
	}
}

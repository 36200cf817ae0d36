/*
 * Dresses a New Year tree sprite and keeps its tint in step with the stage light. The constructor
 * looks up named children of the container, gives each ball a random palette color and builds a
 * garland driven by the stage model's ticker. updateLight applies all light-dependent tints; it
 * runs when the container is added to the stage and when the model reports a light change. At
 * night it also listens for taps, and each tap flips the lit star and plays a click panned to the
 * tree's screen position.
 */
package yo.lib.gl.effects.newyearTree;

import app.core.DebugLog;
import app.audio.SoundManager;
import app.events.ValueEvent;
import app.render.RsMotionEvent;

import rs.lib.gl.display.TapDetector;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * Ball palette; each ball takes one entry picked uniformly at random, so repeated colors among
	 * balls are expected.
	 */
	private static final int[] COLORS = { 0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902, 0xffe034, 0x67a461, 0x2f45d8, 0x2987c9, 0xffffff };
	
	private LandscapeView myLandscapeView;
	/**
	 * Registered only while the scene is dark for humans, so the star can be toggled only then;
	 * the toggled state is kept across day and night.
	 */
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {

		@Override
		public void handle(RsMotionEvent e) {
			makeTapSound();
			myIsStarOn = !myIsStarOn;
			updateLight();			
		}
		
	};
	private Listener onAdded = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			updateLight();
		}
		
	};
	
	private Listener onRemoved = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
		}
		
	};
	private Listener onStageModelChange = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent)e).value;
			if (delta.all || delta.light) updateLight();
		}
		
	};
	
	/**
	 * Passed to the stage model's color lookups, so set it before the first updateLight, which
	 * onAdded or a light change triggers.
	 */
	public float distance = Float.NaN;
	/**
	 * Mirrors whether onTap is registered, so updateLight adds or removes it only when darkness
	 * actually changes.
	 */
	private boolean myTapListening = false;
	private Point2 myTempPoint = new Point2();
	
	private DisplayObjectContainer myContainer;
	private boolean myIsStarOn = true;
	/**
	 * Reused buffers: ct holds the ground tint, airCt the light tint and ct2 the dimmed night tint
	 * for branches and balls.
	 */
	private float[] ct = ColorMath.INSTANCE.createIdentity();
	private float[] ct2 = ColorMath.INSTANCE.createIdentity();
	private float[] airCt = ColorMath.INSTANCE.createIdentity();
	private TapDetector myTapListener = new TapDetector();
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	private Garland myGarland;
	
	/**
	 * The container must have children named background, branches, starDay, starNight, ballsFront,
	 * ballsBack and garland; the last three are cast to containers.
	 */
	public NewyearTree(LandscapeView landscapeView, DisplayObjectContainer container) {
		myLandscapeView = landscapeView;
		myContainer = container;
		
		myContainer.name = "newyearTree";
		
		myBackgroundOb = myContainer.getChildByName("background");
		myBranchesOb = myContainer.getChildByName("branches");
		myStarDayOb = myContainer.getChildByName("starDay");
		myStarNightOb = myContainer.getChildByName("starNight");
		myBallsFrontContainer = (DisplayObjectContainer) myContainer.getChildByName("ballsFront");
		myBallsBackContainer = (DisplayObjectContainer) myContainer.getChildByName("ballsBack");
		updateBallColors();

		DisplayObjectContainer g = (DisplayObjectContainer)myContainer.getChildByName("garland");
		YoStageModel model = landscapeView.getStageModel();
		myGarland = new Garland(g, model.ticker);
		myGarland.setNewYearMonitor(model.newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000f;
		myGarland.setStyle(4);

		model.onChange.add(onStageModelChange);
		
		myContainer.getOnAddedToStage().add(onAdded);
		myContainer.getOnRemovedFromStage().add(onRemoved);
		myContainer.setInteractive(false);
	
	}
	

	private void makeTapSound() {
		
		SoundManager pool = myLandscapeView.getYostage().getSoundPool();
		if(pool == null) {
			return;
		}
		SoundManager.SoundEntry se = pool.load("yolib/"+"light_switch_1");
		
		// The container's local point at x 0 is mapped to global and then into the landscape view,
		// e.g. x 300 in a 1200-wide view gives 300 / 1200 * 2 - 1 = -0.5.
		myTempPoint.setX(0);
		Point2 globalPoint = myContainer.localToGlobal(myTempPoint);
		// Pan from -1 (left edge) to 1 (right edge) of the landscape view
		float pan = myLandscapeView.dob.globalToLocal(globalPoint).getX() / myLandscapeView.getWidth() * 2 -1;
		se.pan = Math.min(1, Math.max(-1, pan));
		float volume = 0.2f;
		se.volume = Math.min(1, Math.max(0, volume));
		se.play();
		
	}

	private void updateBallColors() {
		updateBallColorsInContainer(myBallsFrontContainer);
		updateBallColorsInContainer(myBallsBackContainer);
	}
	private void updateBallColorsInContainer(DisplayObjectContainer container) {
		int n = container.getChildren().size();
		for(int i = 0; i < n; i++) {
			DisplayObjectContainer ballContainer = (DisplayObjectContainer)container.getChildAt(i);
			DisplayObject colorOb = ballContainer.getChildByName("color");
			if (colorOb == null) continue;
			float[] ct = colorOb.requestColorTransform();
			ColorMath.setMultiplyColorOpaque(ct, COLORS[(int)(COLORS.length * Math.random())]);
			colorOb.applyColorTransform();
		}
		
	}


	private void updateLight () {
		if (myLandscapeView == null) return;
		boolean isDarkForHuman = myLandscapeView.getStageModel().light.isDarkForHuman();

		if (myTapListening != isDarkForHuman) {
			myTapListening = isDarkForHuman;
			if (isDarkForHuman) {
				myTapListener.addListener(myContainer, onTap);
			}
			else {
				myTapListener.removeListener();
			}
			
		}
		
		myLandscapeView.getStageModel().findColorTransform(airCt, distance, "light");
		myLandscapeView.getStageModel().findColorTransform(ct, distance, "ground");
		
		// By day branches and balls share the ground tint; at night they use mid-gray multiplied
		// by the air light. Background and day star always take the ground tint.
		float[] ups = ct;
		
		if (isDarkForHuman) {
			ColorMath.setMultiplyColorOpaque(ct2, 0x707070);
			ColorMath.multiply(ct2, airCt, ct2);
			ups = ct2;
		}

		myBackgroundOb.setColorTransform(ct);
		myBranchesOb.setColorTransform(ups);
		myStarDayOb.setColorTransform(ct);
		
		// The night star shows only when dark and toggled on; its tint is refreshed only while it
		// is visible.
		boolean isStarLit = isDarkForHuman && myIsStarOn; 
		myStarNightOb.setVisible(isStarLit);
		if (isStarLit) {
			myStarNightOb.setColorTransform(airCt);
		}
		myBallsFrontContainer.setColorTransform(ups);
		myBallsBackContainer.setColorTransform(ups);
		if (myGarland == null) {
			DebugLog.failWithStack("myGarland is null");
		}
		myGarland.updateLight(airCt, isDarkForHuman);
	}

	/**
	 * Afterwards myLandscapeView is null, so any late updateLight call returns early; the
	 * container itself is not removed here.
	 */
	public void dispose () {
		if (myTapListening) {
			myTapListener.removeListener();
			myTapListening = false;
			myTapListener = null;
		}
		
		myGarland.dispose();
		myGarland = null;
		myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
		myLandscapeView = null;
		
		myContainer.getOnAddedToStage().remove(onAdded);
		myContainer.getOnRemovedFromStage().remove(onRemoved);
	}

	public DisplayObjectContainer getContainer () {
		return myContainer;
	}


	public void setPlay (boolean b) {
		myGarland.setPlay(b);
	}



}

/*
 * Runs a multi-step time-swipe tutorial on the stage: an animated finger and arrow show how to
 * swipe, a hint label explains each step, and the user is finally led back to live time. state
 * moves from SWIPE to AGAIN after the first swipe of two or more hours, and to LIVE after the
 * second, where the finger points at the LIVE button. It reaches FINAL once the moment is live
 * again. A timer drives the finger animation and, in FINAL, ends everything through cleanUp(),
 * which detaches listeners and sprites and dispatches finished.
 */
package yo.activity.guide;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.render.TextureSprite;
import app.events.Signal;

import app.main.AppController;
import app.view.LandscapeGestureHandler;
import app.stage.screen.StageScreen;
import app.ui.StageViewController;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.HudAwareSkin;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;

import yo.lib.gl.ui.timeBar.TimeBar;

public class TutorialTimeSwipeController {
	/**
	 * These are the values for state; cleanUp() always returns it to STEP_NONE.
	 */
	private static int STEP_NONE = 0;
	private static int STEP_SWIPE = 1;
	private static int STEP_AGAIN = 2;
	private static int STEP_LIVE = 3;
	private static int STEP_FINAL = 4;

	private AppController host;
	private Timer timer;
	private TextureSprite finger;
	private long startTime;
	private Button2 hintLabel;
	private float scale;
	private long lastSwipeTime;
	private TextureSprite arrow;
	private boolean started;
	private Listener<Event> momentListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Returning to live time completes the tutorial only during the LIVE step.
			if (state == STEP_LIVE && host.getModel().getMomentModel().moment.isLive()) {
				showWatchFinal();
			}
		}
	};

	private Listener<Event> barListener = new Listener<Event>() {
		public void onEvent (Event event) {
			// Runs on locale change, since the hint text and its width change with the locale.
			host.getThreadController().execute(() -> {
				updateHint();
				layoutControls();
			});
		}
	};

	private Listener<Event> dayListener = new Listener<Event>() {
		public void onEvent (Event event) {
			// A day touch hides the finger and records the moment's local time as the reference
			// that swipes are measured from.
			finger.setVisible(false);
			Moment m = host.getModel().getMomentModel().moment;
			lastSwipeTime = m.getLocalTimeMs();
		}
	};

	private Listener<Event> timeListener = new Listener<Event>() {
		public void onEvent (Event event) {
			// Zero means no day touch has happened yet, so swipes are ignored until one does.
			if (lastSwipeTime == 0) return;
			finger.setVisible(true);
			Moment m = host.getModel().getMomentModel().moment;
			// Whole hours come from integer division: 90 minutes gives 5,400,000 / 3,600,000 = 1,
			// which is ignored, while 2 hours or more counts. A backward swipe gives a negative
			// quotient and never counts.
			if ((m.getLocalTimeMs() - lastSwipeTime) / (60 * 60 * 1000) < 2) return;

			// Each event still at least two hours from the reference counts. The first switches
			// the hint to the "one more time" step, and the second leaves the swipe steps.
			if (pressCount == 0) {
				state = STEP_AGAIN;
				updateHint();
				layoutControls();
			}
			pressCount++;
			if (pressCount >= 2) {
				// Gesture listeners and the arrow are dropped before the LIVE step. If the moment
				// is already live, the LIVE step is skipped: a failure is logged and everything is
				// cleaned up.
				if (!m.isLive()) {
					removeMigrationListeners();
					showLiveStep();
				}
				else {
					DebugLog.failWithStack("TutorialTimeSwipeController, live step missing");
					cleanUp();
				}
			}
		}
	};

	private Listener<Event> layoutListener = event -> layoutControls();

	private Listener<Event> timerListener = event -> onTimer();
	public Signal finished = new Signal();

	/**
	 * When true, the arrow stays at full alpha, the finger is frozen at phase 0.7, the hint label
	 * moves up by one margin, and start() leaves the timer stopped.
	 */
	public boolean swiped = false;
	private int state = STEP_NONE;
	private int pressCount = 0;
	private boolean finishedFlag = false;

	public TutorialTimeSwipeController (AppController host) {
		Listener<Event> cleanupListener = event -> cleanUp();
		this.host = host;
	}

	private void updateHint() {
		String text;
		if (state == STEP_SWIPE) {
			text = LocaleManager.getString("Swipe the screen to see weather changes over time");
		}
		else if (state == STEP_AGAIN) {
			text = LocaleManager.getString("And one more time");
		}
		else if (state == STEP_LIVE) {
			text = LocaleManager.getString("Press the 'LIVE' button to return to current time");
		}
		else {
			text = LocaleManager.getString("Watch weather with pleasure");
		}
		hintLabel.setText(text);
	}

	private void showWatchFinal() {
		StageScreen stageScreen = host.getStageHolder().sceneView;
		HudAwareSkin liveSkin = (HudAwareSkin) stageScreen.getLiveButtonController().getButton().getDefaultSkin();
		liveSkin.hide();

		if (finger != null) {
			finger.parent.removeChild(finger);
			finger = null;
		}

		finishedFlag = true;
		state = STEP_FINAL;

		String text = LocaleManager.getString("Watch weather with pleasure");
		stageScreen.showMessage(text);
		// isFinished() is true from here, before cleanup. The hint fades out over 1000 while the
		// stage message shows. The timer, restarted with interval 2000, then calls onTimer() in
		// FINAL, which cleans up.
		hintLabel.setTargetAlpha(0);
		hintLabel.setAlphaAnimationDuration(1000);
		layoutControls();

		timer.stop();
		timer.setInterval(2000);
		timer.start();
	}

	private void showLiveStep () {
		StageViewController stageController = host.getStageHolder();
		StageScreen stageScreen = stageController.sceneView;
		ComponentHost inputHandler = stageController.getSceneRoot().getInputHandler();
		float stageScale = inputHandler.getScale();

		// The LIVE step has no animation, so the timer stops and the finger is reset to rotation 0
		// and the base scale.
		timer.stop();
		stageScreen.fadeIn(true);

		state = STEP_LIVE;
		finger.setRotation(0);

		finger.setScaleX(scale * stageScale);
		finger.setScaleY(scale * stageScale);

		HudAwareSkin liveSkin = (HudAwareSkin) stageScreen.getLiveButtonController().getButton().getDefaultSkin();
		liveSkin.show();

		updateHint();
		layoutControls();
	}

	private void removeMigrationListeners () {
		StageScreen stageScreen = host.getStageHolder().sceneView;
		LandscapeGestureHandler stageTouchController = stageScreen.getStageTouchController();
		stageTouchController.onDayTouched.removeListener(dayListener);
		stageTouchController.onTimeSwiped.removeListener(timeListener);

		// arrow is nulled here, so this can run only once. cleanUp() calls it only from SWIPE or
		// AGAIN, because the transition to LIVE has already called it.
		arrow.parent.removeChild(arrow);
		arrow = null;
	}

	private void cleanUp () {
		// The old state is kept to tell whether gesture listeners are still attached; state is
		// reset even when the timer is already gone.
		int oldState = this.state;
		this.state = STEP_NONE;

		// A null timer means cleanup already ran or start() never created one, so finished is
		// dispatched at most once per run.
		if (timer == null) return;
		timer.stop();
		timer.getTickSignal().removeListener(timerListener);
		timer = null;

		StageScreen stageScreen = host.getStageHolder().sceneView;
		stageScreen.getOnAfterLayout().removeListener(layoutListener);

		if (oldState == STEP_SWIPE || oldState == STEP_AGAIN) {
			removeMigrationListeners();
		}

		if (finger != null) {
			finger.parent.removeChild(finger);
			finger = null;
		}

		if (hintLabel != null) {
			hintLabel.parent.removeChild(hintLabel);
			hintLabel = null;
		}

		host.getModel().getMomentModel().moment.changeSignal.removeListener(momentListener);
		LocaleManager.onChanged.removeListener(barListener);

		finished.dispatch(null);
	}

	private void layoutControls () {
		StageViewController stageController = host.getStageHolder();
		StageScreen stageScreen = stageController.sceneView;
		Stage stage = stageController.getSceneRoot();
		float stageScale = stage.getInputHandler().getScale();

		int dx = stage.getWidth();
		int w = stage.getWidth();
		int h = stage.getHeight();
		boolean isPortrait = w < h;

		if (state == STEP_LIVE) {
			Button2 button = stageScreen.getLiveButtonController().getButton();
			float margin = 5 * stageScale;
			// In LIVE, the finger is placed at x 35 units in the button parent's space and one
			// margin below the button's bottom, converted through global space.
			finger.setVisible(button != null);
			if (finger.isVisible()) {
				button.validate();

				float fingerOffset = 35 * stageScale;

				Point2 point = new Point2(fingerOffset, button.getY() + button.getHeight());
				button.parent.localToGlobal(point, point);
				point = finger.parent.globalToLocal(point);
				finger.setX(point.getX());
				finger.setY(point.getY() + margin);
			}
		}

		// The max width is the smaller of stage width minus 10 units and 300 units; for example,
		// 1080 wide at scale 3 gives min(1050, 900) = 900. The label is applied, invalidated and
		// applied again so getWidth() is current for centering.
		hintLabel.apply();
		hintLabel.getLabel().setMaxWidth(Math.min(dx - 10 * stageScale, 300 * stageScale));
		hintLabel.invalidate();
		hintLabel.apply();
		int x = 0;
		int y = 0;
		if (state == STEP_SWIPE || state == STEP_AGAIN) {
			x = (int) (dx / 2 - hintLabel.getWidth() / 2);

			UiControl hud = stageScreen.getHud();
			float hudH = stageScreen.getHud().getSwipeController().getOffset();
			float hudHeight = hud.getHeight();
			// In the swipe steps the label is centered horizontally below the HUD. On a landscape
			// tablet it goes below the time bar plus 25 units instead. It is then shifted down by
			// the HUD swipe offset and a margin, and the margin is dropped when swiped.
			y = (int) hudHeight;

			if (DisplayInfo.isTablet && !isPortrait) {
				TimeBar timeBar = stageScreen.getTimeBarController().getTimeBar();
				y = (int) (timeBar.getY() + timeBar.getHeight());
				y += 25 * stageScale;
			}

			float margin = 5 * stageScale;
			y += hudH;
			y += margin;
			if (swiped) {
				y -= margin;
			}
		}
		else if (state == STEP_LIVE) {
			// In LIVE, the label starts at the finger's left edge (x minus pivot times scale). It
			// goes below the finger in portrait, and to its right at the same y in landscape.
			x = (int) (finger.getX() - finger.getPivotX() * finger.getScaleX());
			float margin = 5 * stageScale;
			y = (int) (finger.getY() + finger.getHeight() + margin);
			if (!isPortrait) {
				x = (int) (finger.getX() - finger.getPivotX() * finger.getScaleX() + finger.getWidth());
				y = (int) finger.getY();
			}
		}
		if (state != STEP_FINAL) {
			hintLabel.setX(x);
			hintLabel.setY(y);
		}

		float margin = 5 * stageScale;
		y = (int) (y + (hintLabel.getHeight() + margin));
		// The arrow goes one label height plus a margin below the label, centered, and onTimer()
		// repositions the finger against it at once.
		if (state == STEP_SWIPE || state == STEP_AGAIN) {
			arrow.setY(y);
			arrow.setX(dx / 2f);
			onTimer();
		}
	}

	private void onTimer () {
		if (state == STEP_FINAL) {
			timer.stop();
			cleanUp();
			return;
		}

		if (state == STEP_SWIPE || state == STEP_AGAIN) {
			animateFinger();
		}
	}

	private void animateFinger () {
		StageViewController stageController = host.getStageHolder();
		Stage stage = stageController.getSceneRoot();
		ComponentHost inputHandler = stage.getInputHandler();
		int stageWidth = stage.getWidth();
		float stageScale = inputHandler.getScale();

		// Arrow alpha is a one-second triangle wave: 1.0 at each whole second and 0.5 at the half
		// second.
		long ms = System.currentTimeMillis() % 1000;
		float t = (float) ms / 1000;
		t = Math.abs(t - 0.5f);
		t = 0.5f + 0.5f * (t * 2);
		if (swiped) {
			t = 1;
		}
		arrow.setAlpha(t);
		long delta = System.currentTimeMillis() - startTime;

		if (!finger.isVisible()) return;

		// The finger repeats a 4000 cycle measured from startTime. It is pressed at scale 1.3
		// until phase 0.05, shrinks to 1 by 0.1, slides across until 0.7, grows back to 1.3 by
		// 0.75, and holds at the end. For example, delta 2200 gives fi 0.55 and t = (0.55-0.1)/0.6
		// = 0.75, three quarters of the way.
		float fi = (float) (delta % 4000) / 4000;
		fi = Math.abs(fi);
		if (swiped) {
			fi = 0.7f;
		}

		// The arrow's pivot is half its width, so its x is its center. The slide runs from 20
		// units right of its left edge to 20 units past its right edge.
		float right = arrow.getX() - arrow.getWidth() / 2;
		float x = right + 20 * stageScale;
		float endX = arrow.getX() + arrow.getWidth() / 2 + 20 * stageScale;
		float y = arrow.getY() + arrow.getHeight() / 2;
		float s = 1;
		if (fi < 0.05) {
			s = 1.3f;
		}
		else if (fi < 0.1) {
			t = (fi - 0.05f) / 0.05f;
			s = 1.3f - 0.3f * t;
		}
		else if (fi < 0.7) {
			t = (fi - 0.1f) / 0.6f;
			x = x + (endX - x) * t;
		}
		else if (fi < 0.75) {
			t = (fi - 0.7f) / 0.05f;
			s = 1 + 0.3f * t;
			x = endX;
		}
		else {
			s = 1.3f;
			x = endX;
		}
		// In right-to-left locales, x is mirrored across the stage width, matching the arrow
		// flipped in start().
		if (LocaleManager.isRtl) {
			x = stageWidth - x;
		}
		finger.setX(x);
		finger.setY(y);

		finger.setScaleX(scale * s * stageScale);
		finger.setScaleY(scale * s * stageScale);
	}

	public void start() {
		// A second start() is reported but continues; a start while a state is active only logs
		// and returns.
		if (started) {
			DebugLog.reportError("TutorialTimeSwipeController start() for the second time");
		}
		started = true;
		if (state != STEP_NONE) {
			DebugLog.logSevere("TutorialTimeSwipeController is running");
			return;
		}

		StageViewController stageController = host.getStageHolder();
		StageScreen stageScreen = stageController.sceneView;
		ComponentHost inputHandler = stageController.getSceneRoot().getInputHandler();
		float stageScale = inputHandler.getScale();
		scale = GuideScales.getScale();

		TextureAtlas tutorialAtlas = host.tutorialTask.getAtlas();

		finger = tutorialAtlas.createSprite("finger");
		finger.setPivotX(72);
		finger.setPivotY(7);
		// Pivot x 72, y 7 and a 30-degree tilt, converted to radians, are used for the swipe
		// steps; showLiveStep() resets the rotation.
		float fDeg = 30 * (float) Math.PI / 180;
		finger.setRotation(fDeg);
		finger.setScaleX(scale * stageScale);
		finger.setScaleY(scale * stageScale);
		stageScreen.addChild(finger);

		arrow = tutorialAtlas.createSprite("swipe_arrow");
		arrow.setPivotX(arrow.getWidth() / 2);
		float arrowScale = scale * stageScale;
		arrow.setScaleX(arrowScale);
		if (LocaleManager.isRtl) {
			arrow.setScaleX(-arrowScale);
		}
		arrow.setScaleY(arrowScale);
		stageScreen.addChild(arrow);

		hintLabel = new Button2();
		hintLabel.setAlphaKey("alpha");
		hintLabel.setColorKey("color");
		hintLabel.setEnabled(false);
		hintLabel.fontStyle = inputHandler.getDelegate().getMediumFontStyle();
		hintLabel.setHudReadConflict(stageScreen.getHudReadConflict());
		stageScreen.addChild(hintLabel);

		stageScreen.getOnAfterLayout().add(layoutListener);
		state = STEP_SWIPE;
		pressCount = 0;

		updateHint();
		hintLabel.setAlpha(0);
		hintLabel.setTargetAlpha(1);

		LandscapeGestureHandler stageTouchController = host.getStageHolder().sceneView.getStageTouchController();
		stageTouchController.onDayTouched.add(dayListener);
		stageTouchController.onTimeSwiped.add(timeListener);

		host.getModel().getMomentModel().moment.changeSignal.add(momentListener);
		LocaleManager.onChanged.add(barListener);
		layoutControls();

		startTime = System.currentTimeMillis();
		timer = new Timer(16);
		timer.getTickSignal().add(timerListener);
		// onTimer() runs once so the finger is placed before the first tick.
		onTimer();
		if (!swiped) {
			timer.start();
		}
	}

	public boolean isFinished () {
		return finishedFlag;
	}

	public void stop () {
		cleanUp();
	}
}

/*
 * Teaches tapping the temperature indicator. A finger sprite sits under the indicator, a hint
 * label sits below the HUD, and a timer with interval 16 pulses the inspector folder's alpha.
 * start() finds the indicator and folder, subscribes to moment changes and the folder's action,
 * and starts the timer; setUp() then creates the sprites and layout listeners. updateVisibility()
 * shows the hints and runs the timer only while the indicator is expandable, the folder is closed,
 * the moment is live and the wait screen is hidden. The folder's action ends the tutorial, and
 * cleanUp() removes every subscription and sprite and dispatches finished.
 */
package yo.activity.guide;

import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;

import app.main.AppController;
import app.stage.screen.StageScreen;
import app.ui.StageViewController;

import rs.lib.gl.control.Button2;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.Analytics;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;

import yo.host.options.GeneralOptions;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;

public class TutorialInspectorTouchController {
	private AppController app;
	private DisplayObjectContainer fingerSprite;
	private Button2 infoLabel;
	private Timer timer;
	private InspectorFolder inspectorFolder;
	private float scale;
	private TemperatureIndicator temperatureIndicator;
	private boolean started;

	private Listener<Event> momentListener = event -> updateVisibility();

	private Listener<Event> afterLayoutListener = event -> layoutFinger();

	private Listener<Event> resizeListener = event -> layoutFinger();

	private Listener<Event> expandableListener = event -> updateVisibility();

	private Listener<Event> actionListener = event -> onTutorialDone();

	private Listener<Event> layoutListener = event -> layoutFinger();

	private Listener<Event> visibleListener = event -> updateVisibility();

	private Listener<Event> timerListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// This is a triangle wave with a one-second period. At ms 0, t is 0.5 and alpha is
			// 1.0; at ms 500, t is 0 and alpha is 0.2. So the folder dims to 0.2 mid-second and
			// returns to full.
			long ms = System.currentTimeMillis() % 1000;
			float t = (float) ms / 1000;
			t = Math.abs(t - 0.5f);
			t = 0.2f + 0.8f * t * 2;
			inspectorFolder.setAlpha(t);
		}
	};
	/**
	 * Dispatched with null at the end of cleanUp(), whether the tutorial was completed or stop()
	 * was called.
	 */
	public Signal finished = new Signal<>();

	private void setUp () {
		StageViewController stageController = app.getStageHolder();
		StageScreen stageView = stageController.sceneView;

		Stage stage = stageController.getSceneRoot();
		ComponentHost inputHandler = stage.getInputHandler();
		float stageScale = inputHandler.getScale();
		this.scale = GuideScales.getScale();

		if (temperatureIndicator == null) {
			DebugLog.logSevere("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
			return;
		}

		// With pivot x 72, y 0, the sprite's top edge at that x is the point layoutFinger()
		// places; the scale combines the guide scale with the input handler's stage scale.
		fingerSprite = app.tutorialTask.getAtlas().createSprite("finger");
		fingerSprite.setPivotX(72);
		fingerSprite.setPivotY(0);
		fingerSprite.setScaleX(scale * stageScale);
		fingerSprite.setScaleY(scale * stageScale);
		stage.addChild(fingerSprite);

		infoLabel = new Button2();
		infoLabel.setAlphaKey("alpha");
		infoLabel.setColorKey("color");
		infoLabel.setEnabled(false);
		infoLabel.fontStyle = inputHandler.getDelegate().getMediumFontStyle();
		infoLabel.setHudReadConflict(stageView.getHudReadConflict());
		stageView.addChild(infoLabel);
		String text = "Tap the temperature to reveal weather information";
		text = LocaleManager.getString(text);
		infoLabel.setText(text);

		// layoutFinger() runs now, then again on stage resize, after stage layout and on indicator
		// resize, so the finger follows the indicator.
		stage.getOnSizeChanged().add(layoutListener);
		layoutFinger();

		stageView.getOnAfterLayout().add(afterLayoutListener);
		temperatureIndicator.onResize.add(resizeListener);
		temperatureIndicator.onExpandableChange.add(expandableListener);
		stageController.waitScreen.onVisibleChange.add(visibleListener);
		updateVisibility();
	}

	private void updateVisibility() {
		if (fingerSprite == null) return;

		Moment m = app.getModel().getMomentModel().moment;

		StageViewController stageController = app.getStageHolder();
		StageScreen stageScreen = stageController.sceneView;
		SizedObject waitScreen = stageController.waitScreen;

		boolean isExpandable = temperatureIndicator.isExpandable();
		InspectorFolder folder = stageScreen.getInspectorFolderController().getFolder();
		boolean isNeeded = isExpandable && !folder.isOpen() && m.isLive() && !waitScreen.isVisible();
		// Returns when visibility is unchanged, so repeated events don't re-run layout or toggle
		// the timer.
		if (fingerSprite.isVisible() == isNeeded) return;

		fingerSprite.setVisible(isNeeded);
		infoLabel.setVisible(isNeeded);
		layoutFinger();

		timer.setRunning(isNeeded);
		// Full alpha is restored when the hints are hidden, so the pulse never leaves the folder
		// dimmed.
		if (!isNeeded) {
			inspectorFolder.setAlpha(1);
		}
	}

	public TutorialInspectorTouchController (AppController host) {
		this.app = host;
	}

	public void start () {
		// A second call is reported but still proceeds.
		if (started) {
			DebugLog.reportError("TutorialInspectorTouchController.start() for the second time");
		}
		started = true;
		Analytics.logEvent("tut_inspector_touch_start", (Map) null);

		StageViewController stageController = app.getStageHolder();
		StageScreen screen = stageController.sceneView;

		temperatureIndicator = screen.getInspectorFolderController().getTemperatureIndicator();
		// Without an indicator, nothing is subscribed and the timer is never created. A later
		// cleanUp() then returns at once and finished is not dispatched.
		if (temperatureIndicator == null) return;

		app.getModel().getMomentModel().moment.changeSignal.add(momentListener);

		inspectorFolder = screen.getInspectorFolderController().getFolder();
		inspectorFolder.onAction.add(actionListener);

		timer = new Timer(16);
		timer.getTickSignal().add(timerListener);
		timer.start();

		setUp();
	}

	private void onTutorialDone () {
		Analytics.logEvent("tut_inspector_touch_done", (Map) null);

		// The completion flag is written through the main thread dispatcher, while cleanUp() runs
		// immediately on the current thread.
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			GeneralOptions.setTutorialInspectorComplete(true);
			return null;
		});

		cleanUp();
	}

	private void cleanUp () {
		Timer timer = this.timer;
		// A null timer means cleanup already ran or never had anything to undo. That makes
		// repeated calls no-ops, so finished fires at most once per start.
		if (timer == null) return;

		this.timer.stop();
		this.timer.getTickSignal().removeListener(timerListener);
		this.timer = null;
		inspectorFolder.setAlpha(1);

		Moment moment = app.getModel().getMomentModel().moment;

		inspectorFolder.onAction.removeListener(actionListener);

		moment.changeSignal.removeListener(momentListener);

		StageViewController stageController = app.getStageHolder();
		SizedObject stageScreen = stageController.sceneView;
		Stage stage = stageController.getSceneRoot();

		stageScreen.getOnAfterLayout().removeListener(afterLayoutListener);

		temperatureIndicator.onResize.removeListener(resizeListener);
		temperatureIndicator.onExpandableChange.removeListener(expandableListener);

		stage.getOnSizeChanged().removeListener(layoutListener);
		stageController.waitScreen.onVisibleChange.removeListener(visibleListener);

		if (fingerSprite != null) {
			stage.removeChild(fingerSprite);
			fingerSprite = null;
		}

		if (infoLabel != null) {
			infoLabel.parent.removeChild(infoLabel);
			infoLabel = null;
		}

		finished.dispatch(null);
	}

	private void layoutFinger () {
		// There is nothing to place while the finger is hidden or the indicator is detached from
		// the display tree.
		if (!fingerSprite.isVisible()) return;

		if (temperatureIndicator.parent == null) return;

		StageViewController stageController = app.getStageHolder();
		Stage stage = stageController.getSceneRoot();
		StageScreen stageView = stageController.sceneView;

		ComponentHost inputHandler = stage.getInputHandler();
		float stageScale = inputHandler.getScale();

		temperatureIndicator.validate();

		// The target is the indicator's horizontal center, 2 stage units below its bottom. It is
		// mapped from the indicator parent's space to global space and then into the finger
		// parent's space.
		Point2 p = new Point2(temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + 2 * stageScale);
		temperatureIndicator.parent.localToGlobal(p, p);
		fingerSprite.parent.globalToLocal(p, p);
		fingerSprite.setX(p.getX());
		fingerSprite.setY(p.getY());

		// The label is narrowed to the smaller of stage width minus 10 units and 300 units, then
		// invalidated and applied again so getWidth() reflects the new wrap before centering. For
		// example, 720 px wide at scale 2 gives min(700, 600) = 600.
		infoLabel.apply();
		infoLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * stageScale, 300 * stageScale));
		infoLabel.invalidate();
		infoLabel.apply();
		int x = (int) (stage.getWidth() / 2 - infoLabel.getWidth() / 2);

		// The label sits 75 stage units below the HUD: 25 here plus 50 on the next line.
		int y = (int) (stageView.getHud().getHeight() + 25 * stageScale);
		y += 50 * stageScale;
		infoLabel.setX(x);
		infoLabel.setY(y);
	}

	public void stop () {
		cleanUp();
	}
}

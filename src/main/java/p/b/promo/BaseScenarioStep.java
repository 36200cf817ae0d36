/*
 * Base for promo recording steps. start() calls prepare() and holds playback off for five deferred
 * rounds before turning it on. playScenario() optionally selects a landscape and waits for that
 * task to finish, then applies a debug season and waits for any season load. Once loading is done
 * it sets up video capture and calls begin(). The base prepare() and begin() throw, so a step must
 * override both; DebugTimeWarpState does so.
 */
package p.b.promo;

import app.core.script.Script;

import app.main.AppController;
import p.b.location.LocationModelHolder;

import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.dispatch.Deferrer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.moment.MomentModel;

/**
 * Base step of a promo scenario - video recording
 */
public class BaseScenarioStep extends Script {

	protected ScenarioController scenarioController;

	/**
	 * Static and shared by every step; when true, playScenario() does nothing, so capture and
	 * begin() are never reached through it.
	 */
	static protected boolean skipScenarios = false;

	private String seasonId;

	private Listener seasonLoadListener = new Listener<Event>(){
		@Override
		public void onEvent(Event e) {
			applySeason();
		}
	};


	public BaseScenarioStep(ScenarioController sc) {
		scenarioController = sc;
	}

	protected void prepare() {
		throw new NullPointerException();
	}

	@Override
	public void start() {
		super.start();
		// Playback is turned off before prepare() so that the scene set up there does not advance
		// until the deferred chain below turns it back on.
		this.setPlay(false);
		this.prepare();

		Deferrer deferrer = ControllerRegistry.getCurrentController().getDeferrer();

		// let several deferred rounds pass before playback starts
		deferrer.schedule();
		// Each callback defers the next one, so setPlay(true) runs only after five nested deferred
		// rounds.
		deferrer.defer(() -> {
			deferrer.schedule();
			deferrer.defer(() -> {
				deferrer.defer(() -> {
					deferrer.defer(() -> {
						deferrer.defer(() -> {
							long startTime = System.currentTimeMillis();
							setPlay(true);
							return null;
						});
						return null;
					});
					return null;
				});
				return null;
			});
			return null;
		});
	}

	protected void playScenario(String landscapeId, String seasonId) {
		if (skipScenarios) return;
		
		AppController controller = this.scenarioController.getController();
		this.seasonId = seasonId;
		// When a landscape task is returned, the season is applied from its finish signal. Without
		// a landscape id or a task, the season is applied immediately.
		if (landscapeId != null) {
			Task2 task = controller.selectLandscapeTask(landscapeId, true);
			if (task != null) {
				task.onFinishSignal.add(this.seasonLoadListener);
				return;
			}
		}

		this.applySeason();
	}

	private void applySeason() {
		AppController controller = this.scenarioController.getController();
		if (this.seasonId != null) {
			LocationModelHolder holder = controller.getModel();
			holder.getLocation();
			MomentModel model = holder.getMomentModel();
			model.day.setDebugSeasonId(seasonId);
		}

		YoStage stage = controller.getStageHolder().sceneView.yostage;
		stage.getStageModel().apply();
		Landscape landscape = stage.getLandscape();
		// If the season is still loading, a one-shot listener removes itself and starts capture
		// when loading finishes.
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new Listener<Event>(){
				@Override
				public void onEvent(Event e) {
					landscape.onSeasonLoadFinish.remove(this);
					startCapture();
				}
			});
			return;
		}

		this.startCapture();
	}

	private void startCapture() {
		AppController controller = this.scenarioController.getController();
		controller.getStageHolder().sceneView.yostage.getLandscape().setupVideoCapture("daySwipe");
		this.begin();
	}

	protected void begin() {
		throw new NullPointerException();
	}
}

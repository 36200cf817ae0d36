/*
 * Drives station-scene sound from the stage model. The constructor builds one shared
 * UniversalSoundContext with its own TimerQueue and hands it to the ambient, wind, bird and
 * cricket controllers. Once start() subscribes to stage-model changes, each relevant change makes
 * the context re-read the model and then updates the wind, bird and cricket controllers. Play
 * state is forwarded to the shared context, and dispose() unsubscribes before it releases the
 * context.
 */
package yo.lib.sound.station;

import app.events.ValueEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.sound.BirdMultiSoundController1;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class StationSoundController {
	private UniversalSoundContext mySoundContext;
	private StationAmbientSoundController myAmbientController;
	private WindSoundController myWindController;
	private BirdMultiSoundController1 myBirdMultiController;
	private YoStageModel myStageModel;
	private CricketSoundController myCricketController;
	/**
	 * NaN equals nothing, so the first astro-only change can never match this value and always
	 * triggers a refresh.
	 */
	private double myCurrentSunElevation = Double.NaN;
	
	public StationSoundController(YoStageModel stageModel, DynamicWindModel dynamicWind) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myAmbientController = new StationAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, dynamicWind);
		myWindController.leavesSupport = false;
		myBirdMultiController = new BirdMultiSoundController1(mySoundContext);
		myCricketController = new CricketSoundController(mySoundContext);
	}
	
	/**
	 * The shared context is refreshed first so the controllers update from current model values.
	 */
	private void reflectModel() {
		mySoundContext.readStageModel();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
	}

	private Listener onStageModelChange = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)e).value;
			if(delta.all || delta.weather) {
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				reflectModel();
				return;
			}
			MomentModelDelta momentDelta = delta.momentModelDelta;
			// A pure astro change refreshes only when the sun elevation actually moved, which
			// skips redundant controller updates.
			if(momentDelta != null && momentDelta.astro) {
				double e1 = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				if(myCurrentSunElevation == e1) return;
				myCurrentSunElevation = e1;
				reflectModel();
			}
		}
	};

	public void dispose() {
		// The listener is removed first so that no change event reaches controllers while they are
		// being disposed.
		myStageModel.onChange.remove(onStageModelChange);
		myAmbientController.dispose();
		myAmbientController = null;
		myWindController.dispose();
		myWindController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}

	public void setPlay(boolean b) {
		mySoundContext.setPlay(b);
	}

	public void start() {
		// One reflect right after subscribing makes the sounds match the model before any change
		// event arrives.
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}
	
	
}

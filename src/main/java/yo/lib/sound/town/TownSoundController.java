/*
 * Drives town-scene sound from the stage model. One UniversalSoundContext with its own TimerQueue
 * is shared by an ambient controller and a wind controller. Once start() subscribes, full or
 * weather changes and sun-elevation changes make the context re-read the model and then update the
 * wind controller. dispose() unsubscribes before it releases the controllers and the context.
 */
package yo.lib.sound.town;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.TimerQueue;

import app.events.ValueEvent;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;

public class TownSoundController {
	private UniversalSoundContext mySoundContext;
	private TownAmbientSoundController myAmbientController;
	private WindSoundController myWindController;
	private YoStageModel myStageModel;
	/**
	 * NaN guarantees that the first astro comparison differs, so the first astro change refreshes.
	 */
	private double myCurrentSunElevation = Double.NaN;
	
	public TownSoundController(YoStageModel stageModel, DynamicWindModel dynamicWind) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myAmbientController = new TownAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, dynamicWind);
		myWindController.leavesSupport = false;
	}
	
	private void reflectModel() {
		mySoundContext.readStageModel();
		myWindController.update();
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
			if(momentDelta != null && momentDelta.astro) {
				// The elevation is rounded to float before it is compared and stored, so after an
				// astro refresh, moves below float precision trigger no further refresh. A value
				// stored by the full-refresh branch is unrounded, so the next comparison may
				// differ even when the float value has not moved.
				float e1 = (float)myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				if(myCurrentSunElevation == e1) return;
				myCurrentSunElevation = e1;
				reflectModel();
			}
		}
	};

	public void dispose() {
		// The listener is removed first so that no event reaches the controllers being disposed.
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
		// Reflecting once right after subscribing makes the sounds match the model from the start.
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}
	
	
}

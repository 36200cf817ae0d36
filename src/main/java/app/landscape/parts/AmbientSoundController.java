/*
 * Plays one looping ambient track for a stage and reapplies its volume on model changes. The
 * constructor builds a sound context with its own timer queue and adds the track; start subscribes
 * to the model's change event and applies the volume once, dispose tears the context down and
 * unsubscribes, and setPlaying passes the play state to the context.
 */
package app.landscape.parts;

import app.audio.AudioSession;
import app.audio.MediaPlayerSound;
import app.events.ValueEvent;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.sound.UniversalSoundContext;

public class AmbientSoundController {
	
	public AmbientSoundController(YoStageModel model) {
		AudioSession sessionManager = model.soundManager;
		soundContext = new UniversalSoundContext(sessionManager, model);
		soundContext.timerQueue = new TimerQueue();
		stageModel = model;
		
		ambientSound = new MediaPlayerSound(sessionManager, "yolib/airport_ambient_loop_1");
		ambientSound.setLooping(true);
		soundContext.add(ambientSound);
	}
	
	private void applyVolume() {
		MediaPlayerSound ms = ambientSound;
		// We use NaN value as an indication to stop sound
		float v = 1;
		boolean isOn = !Float.isNaN(v);
		ms.setPlayRequested(isOn);
		if (isOn) ms.setVolume(1.6f);
		soundContext.timerQueue.refresh();
	}

	public void dispose() {
		soundContext.dispose();
		soundContext = null;
		stageModel.onChange.remove(changeListener);
	}

	private Listener<Event> changeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent)e).value;
			// A full or weather change applies once and returns, so an astro change in the same
			// delta does not apply it twice.
			if ((delta.all || delta.weather)) {
				applyVolume();
				return;
			}
			if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
				applyVolume();
			}
	    }
	};

	public void start() {
		// After dispose the context is null, so start does nothing.
		if (soundContext == null) return;
		stageModel.onChange.add(changeListener);
		applyVolume();
	}

	public void setPlaying(boolean value) {
		soundContext.setPlay(value);
	}

	private UniversalSoundContext soundContext;
	private MediaPlayerSound ambientSound;
	private YoStageModel stageModel;
}

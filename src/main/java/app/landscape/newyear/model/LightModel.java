/*
 * Listens to the stage model's change signal. On each change it sets the light on exactly when the
 * stage light reports darkness for humans, and it dispatches onSwitch only when the value flips.
 */
package app.landscape.newyear.model;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * The light of a lit sign or shop front: it is on while it is dark for people. Its state's light
 * tells listeners when it switches.
 */
public class LightModel {
	public static class Light {
		public boolean on = false;
		public final Signal<Event> onSwitch = new Signal<Event>();
	}

	public static class State {
		public final Light light = new Light();
	}

	private final YoStageModel myStageModel;
	private final State myState = new State();

	private final Listener<Event> onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public LightModel(YoStageModel stageModel) {
		myStageModel = stageModel;
		stageModel.onChange.add(onStageModelChange);
		// The first update runs in the constructor, so a dark stage switches the light on, and
		// dispatches, before any listener can have been added to onSwitch.
		update();
	}

	public State getState() {
		return myState;
	}

	public void dispose() {
		// Until dispose is called, the stage model keeps this model's listener and keeps updating
		// the light.
		myStageModel.onChange.remove(onStageModelChange);
	}

	private void update() {
		boolean on = myStageModel.light.isDarkForHuman();
		Light light = myState.light;
		if (light.on == on) return;
		light.on = on;
		light.onSwitch.dispatch(new Event("switch"));
	}
}

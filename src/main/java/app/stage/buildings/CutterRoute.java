/*
 * Blinks a tower's light children while it is dark and the landscape plays. doAttach collects the
 * children whose names start with "light". updateTicking hooks onTick to the stage ticker only
 * when it is dark, playing and there is at least one light. Each tick adds the frame delta to
 * myTime and recomputes visibility. Play changes and light or full stage model changes re-run
 * updateTicking, and doDetach unhooks the ticker and forgets the lights.
 */
package app.stage.buildings;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A tall tower of the city skyline with red obstruction lights: its children named "light..." blink
 * while it is dark.
 */
public class CutterRoute extends StaticObjectPart {
	private static final long BLINK_PERIOD = 1500;
	/**
	 * Lit for the first 700 of every 1500 time units: myTime 2000 gives 2000 % 1500 = 500, so lit;
	 * myTime 2300 gives 800, so off.
	 */
	private static final long LIT_TIME = 700;
	private final ArrayList<DisplayObject> myLights = new ArrayList<>();
	private long myTime = 0;
	private boolean myIsTicking = false;

	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			myTime += stageModel.ticker.frameDelta;
			updateLights();
		}
	};

	public CutterRoute(String path) {
		super(path, 3000);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		// Cleared first so attaching again does not collect the same lights twice.
		myLights.clear();
		DisplayObjectContainer container = getContentContainer();
		for (DisplayObject child : container.getChildren()) {
			if (child.name != null && child.name.startsWith("light")) myLights.add(child);
		}
		updateTicking();
	}

	@Override
	protected void doDetach() {
		setTicking(false);
		myLights.clear();
		super.doDetach();
	}

	@Override
	protected void doPlay(boolean play) {
		updateTicking();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		if (delta.all || delta.light) updateTicking();
	}

	private void updateTicking() {
		boolean dark = stageModel.light.isDarkForHuman();
		setTicking(dark && isPlay() && !myLights.isEmpty());
		updateLights();
	}

	private void setTicking(boolean value) {
		// Guard so onTick is added to or removed from the ticker only once per change.
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) stageModel.ticker.onTick.add(onTick);
		else stageModel.ticker.onTick.remove(onTick);
	}

	private void updateLights() {
		// Darkness is checked again here, so when daylight stops the ticking, this last update
		// hides every light.
		boolean lit = stageModel.light.isDarkForHuman() && myTime % BLINK_PERIOD < LIT_TIME;
		for (DisplayObject light : myLights) light.setVisible(lit);
	}
}

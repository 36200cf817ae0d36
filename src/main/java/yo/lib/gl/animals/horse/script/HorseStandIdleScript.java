/*
 * Marks the horse idle, after an optional leg stop and head change. When delay is set, a one-shot
 * timer clears the idle flag and finishes the script; with -1 the horse stays idle until the
 * script is finished from outside. doFinish clears the idle flag on every path and disposes the
 * timer.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.lib.gl.animals.horse.Horse;

/**
 * Stand idle script for horse.
 * 
 * It executes this series:
 * 	stop script if the horse is walking
 * 	head script if the head direction has to change
 * 	start idle
 * 	delay
 * 	stop idle and finish
 *
 */
public class HorseStandIdleScript extends HorseScript {
	/**
	 * The delay is in milliseconds, because it is passed straight to the Timer. -1 means stay idle
	 * with no timeout.
	 */
	public long delay = -1;
	/**
	 * 0 keeps the current head position. 3 and 4 request head up and head down, as in
	 * HorseHeadScript.
	 */
	public int headDirection = 0;
	
	private Timer myTimer;
	
	private Script.Callback onSubScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			// start idle
			startIdle();
		}
	};
	
	private Listener tickIdle = new Listener<Event>() {
		public void onEvent(Event event) {
			// finish idle
			getHorse().setIdle(false);
			finish();
		}
	};

	public HorseStandIdleScript(Horse horse) {
		super(horse);
	}
	
	private void startIdle() {
		getHorse().setIdle(true);
		if (delay != -1) {
			// One-shot timer: tickIdle runs once after the delay.
			myTimer = new Timer(delay, 1);
			myTimer.getEventDispatcher().addEventListener(tickIdle);
			validateTimer();
		}
	}

	@Override
	protected void doStart() {
		ScriptGroup script = new ScriptGroup();
		Horse horse = getHorse();
		if (horse.firstLeg != 0) {
			script.add(new HorseStopScript(horse));
		}
		if (headDirection != 0 && horse.headDown != (headDirection == 4)) {
			HorseHeadScript headScript = new HorseHeadScript(horse);
			headScript.direction = headDirection;
			script.add(headScript);
		}
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		}
		else {
			startIdle();
		}
	}

	private void validateTimer() {
		if (myTimer == null) return;
		myTimer.setPlay(myIsPlay);
	}

	@Override
	protected void doPlay(boolean value) {
		// The timer is created only once idling starts, so before that only the null check runs.
		validateTimer();
	}
	
	@Override
	protected void doFinish() {
		getHorse().setIdle(false);
		if (myTimer != null) {
			myTimer.dispose();
			myTimer.getEventDispatcher().removeEventListener(tickIdle);
			myTimer = null;
		}
	}

}

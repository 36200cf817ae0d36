/*
 * Base spawner for street actors, driven by a DelayScript on the stage ticker. start() runs
 * doStart, builds the delay script, subscribes to stage changes and, if doCanSpawn allows, spawns
 * an initial batch and schedules the first delay. Each finished delay spawns one actor with
 * firstTry true and schedules the next, forming a chain. Moment changes re-check doCanSpawn to
 * start or cancel that chain. Subclasses fill in the do* hooks.
 */
package yo.lib.gl.town.street;

import app.core.Range;
import app.events.ValueEvent;
import app.core.script.DelayScript;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.moment.MomentModelDelta;

public class AbstractStreetSpawnController {

	/**
	 * Shared StreetLife that provides the stage model, ticker and actor list for all subclasses.
	 */
	protected StreetLife myHost;
	protected DelayScript myDelayScript;
	/**
	 * Range in milliseconds for the random gap between spawns; subclasses assign it in their
	 * constructors, and scheduleSpawn reads it.
	 */
	protected Range myDelayRange = null;

	public AbstractStreetSpawnController (StreetLife streetLife) {
		myHost = streetLife;
	}
	
	public void dispose () {
		// The subclass hook runs first, before the delay script and stage listener are detached.
		doDispose();
		if (myDelayScript == null) return;
		myDelayScript.onFinishSignal.remove(onDelay);
		if (myDelayScript.isRunning()) {
			myDelayScript.cancel();
			myDelayScript = null;
		}
		myHost.getStageModel().onChange.remove(onStageModelChange);
	}

	protected void saturate () {
		// The initial batch spawns with firstTry false, so a subclass can place these actors
		// anywhere on the street rather than at an entrance.
		int requiredCount = doProvideSaturateCount();
		for (int i = 0; i < requiredCount; i++) spawn(false);
	}
	
	private Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent)event).value;
			MomentModelDelta momentDelta = delta.momentModelDelta;
			// Only moment changes re-evaluate the spawn chain; every delta is still passed on to
			// doStageModelChange.
			if (momentDelta != null && momentDelta.moment) validateScheduleSpawn();
			doStageModelChange(delta);
		}
	}; 
	
	protected void scheduleSpawn () {
		// Any pending delay is cancelled first, so only one timer runs at a time. This requires
		// start() to have created myDelayScript.
		if (myDelayScript.isRunning()) myDelayScript.cancel();			
		long delay = RandomUtils.randomLong(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}

	public final void spawn (boolean firstTry) {
		doSpawn(firstTry);
	}
	
	public void start () {
		doStart();
		Ticker ticker = myHost.getStageModel().ticker;
		myDelayScript = new DelayScript(1000L);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
		myHost.getStageModel().onChange.add(onStageModelChange);
		if (doCanSpawn()) {
			saturate();
			scheduleSpawn();
		}
	}
	
	protected int doProvideSaturateCount () {
		return 0;
	}

	protected boolean doCanSpawn () {
		return true;
	}

	protected void validateScheduleSpawn () {
		boolean canSpawn = doCanSpawn();
		// The spawn chain is changed only when the permission and the running state disagree. For
		// example, if spawning becomes allowed while nothing is running, a new delay is scheduled;
		// if spawning is disallowed while a delay is running, that delay is cancelled.
		if (canSpawn != myDelayScript.isRunning()) {
			if (canSpawn) {
				scheduleSpawn();
			} else {
				myDelayScript.cancel();
			}
		}
	}

	private final Listener onDelay = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			// A cancelled delay ends the chain: no actor is spawned and nothing is rescheduled.
			if (myDelayScript.isCancelled()) return;
			spawn(true);
			scheduleSpawn();
		}
	};

	protected void doStageModelChange (YoStageModelDelta delta) {}

	protected void doSpawn (boolean firstTime) {}
	
	protected void doStart () {}

	protected void doDispose () {}

}

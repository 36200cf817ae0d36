/*
 * Spawns airplanes into the landscape at random intervals and keeps a list of the live ones.
 * doInit builds the delay script and doAttach starts the first random delay. Each time the delay
 * finishes, onDelay spawns a plane and schedules the next delay, so spawning chains itself until
 * detach cancels it. A plane leaves the list through onPlaneDisposed, which fires when that plane
 * is disposed.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.Range;
import app.core.script.DelayScript;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {
	/**
	 * The spawn gap is drawn from 5000 to 480000 each time.
	 */
	private static final Range DELAY_RANGE = new Range(5000, 8 * 60 * 1000);
	protected DelayScript myDelayScript;

    public Range yRange = new Range(500, 850);
    public Range distanceRange = new Range(400, 2500);
    public float identityDistance = 1000f;
    public float identityScale = 0.5f;

	public int color = 0xc0ac89;
	
	private ArrayList<Airplane> myPlanes = new ArrayList<>();

	protected Range myDelayRange = null;
	public AirplanesPart() {
		super();
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected void doAttach() {
		scheduleSpawn();
	}

	@Override
	protected void doDetach() {
		// myDelayScript is set in doInit, so detach expects init to have run already.
		if (myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		// Each pass disposes the current last plane and expects onPlaneDisposed to remove it from
		// the list.
		for(int i = 0, n = myPlanes.size(); i < n; i++) {
			Airplane myPlane = myPlanes.get(myPlanes.size() - 1);
			myPlane.dispose();
		}
	}
	
	@Override
	protected void doDispose() {
		myDelayScript.onFinishSignal.removeListener(onDelay );
		myDelayScript = null;
	}

	@Override
	protected void doInit() {
		Ticker t = getStageModel().ticker;
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(t);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
    }

	@Override
	protected boolean doSpecialEvent(String name) {
		// This spawns at once and leaves the running timer untouched.
		if (CoreUtils.areEqual(name, "spawnAirplane")) {
			spawn();
			return true;
		}
		return false;
	}
	
	protected void scheduleSpawn() {
		// Cancelling first means the new delay replaces any pending one instead of adding a second
		// spawn.
		if (myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		long delay = RandomUtils.randomLong(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}

    public void spawn() {
		float y = RandomUtils.randomFloat(yRange) * getVectorScale();
		DisplayObjectContainer mc = (DisplayObjectContainer) getYostage().getTextureController().aircraftsTask.getSpriteTree().buildDobForKey("AirplaneMc");
		Airplane a = new Airplane(getView(), mc);
		a.setColor(color);
		a.identityDistance = identityDistance;
		a.identityScale = identityScale;
		a.distance = RandomUtils.randomFloat(distanceRange);
		// Scale drops with distance: distance 2000 gives 1000/2000 × 0.5 = 0.25.
		a.setScale(a.identityDistance/a.distance * a.identityScale);
		a.autoSizeAndHitArea();
		a.speed = getVectorScale() * 0.07f;
		a.manualRotationSpeed = 0.1308997f;
		a.setRotation(0);
		// 30% of planes start tilted by up to five degrees either way.
		if (Math.random() < 0.3) {
			double angle = RandomUtils.randomLerp(-5f, 5f);
			a.setRotation((float) (angle * Math.PI / 180));
		}
		a.setDirection(Math.random() < 0.5 ? 1 : 2);
		// Each plane starts half its width outside the edge it enters from, so it flies toward the
		// opposite side.
		if (a.getDirection() == 2) {
			a.setWorldX(- a.getWidth()/2);
		} else {
			a.setWorldX(getView().land.getWidth() + a.getWidth()/2);
		}
		a.setWorldY(y);
		DisplayObjectContainer cc = getContentContainer();
		// The plane is nested by its distance, so depth ordering follows the same value used for
		// scale and tint.
		myLandscape.nestAtDistance(cc, a, a.distance);
		myDebugPlane = a;
		a.onDisposed.add(onPlaneDisposed);
	
		myPlanes.add(a);
	}

	private Listener onPlaneDisposed = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			LandscapeActor airplane = (LandscapeActor) ((ActorEvent)event).actor;
			airplane.onDisposed.removeListener(onPlaneDisposed);
			int i = myPlanes.indexOf(airplane);
			if (i == -1) {
				DebugLog.logSevere("plane not found");
				return;
			}
			myPlanes.remove(i);
		}};
	private Airplane myDebugPlane;
	private Listener<Event> onDelay = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// A cancelled script's finish is ignored, so detach does not lead to another spawn.
			if (AirplanesPart.this.myDelayScript.isCancelled()) return;
			spawn();
			scheduleSpawn();
		}};
}

/*
 * Owns the planes shown in this sky box and decides when they appear. The first show lazily
 * creates the plane list, a route generator with angles of 2 to 5 degrees and a one-minute spawn
 * timer. Every show clears existing planes and flags a saturation, which doLayout carries out by
 * spawning up to two planes at random phases. While playing, each spawn tick adds a plane with
 * probability 1 if at most one plane exists, otherwise 0.25. Planes appear only while the sky is
 * not covered with clouds.
 */
package yo.lib.gl.stage.sky.planes;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.Range;
import app.events.ValueEvent;
import app.render.TextureSprite;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class PlaneBox extends SkyPartBox {

	/**
	 * Filled by Plane's constructor through planeAdded and emptied by Plane.dispose through
	 * planeRemoved. It is null until the first show and again after disposal.
	 */
	private ArrayList<Plane> myPlanes;
	private PlaneEesGenerator myEesGenerator;
	private Timer mySpawnTimer;
	private boolean myArePlanesVisible;
	private boolean myIsSaturatePending;
	private SunlightColorInterpolator mySunlightColorInterpolator;

	public PlaneBox (Sky sky) {
		super(sky);
		myArePlanesVisible = false;
		myIsSaturatePending = false;
		
		mySunlightColorInterpolator = new SunlightColorInterpolator();
	}

	/**
	 * For example, with two or more planes a tick spawns only one time in four.
	 */
	private float getPlaneTickGenerationProbability() {
		return myPlanes.size() > 1 ? 0.25f : 1;
	}
	
	/**
	 * Always disposes index 0: dispose calls planeRemoved, which shrinks the list until the loop
	 * ends.
	 */
	private void removeAll() {
		while (myPlanes.size() != 0) myPlanes.get(0).dispose();
	}

	/**
	 * Spawns no planes 20% of the time, otherwise two with a 30% chance and one otherwise, giving
	 * one plane 56% and two planes 24% of the time. Random phases start them mid-flight.
	 */
	private void saturatePlanes() {
		if (Math.random() < 0.2f) return;
		int count = 1;
		if (Math.random() < 0.3f) count = 2;
		for (int i = 0; i < count; i++) {
			spawnPlane().setPhase((float)Math.random());
		}
	}

	private void updateLight() {
		for (int i = 0; i < myPlanes.size(); i++) {
			myPlanes.get(i).updateLight();
		}
	}
	
	/**
	 * The trace width is set after the segment, but setPlaneScale reruns updateRoute, so the route
	 * still includes the new trace width. The scale is 1.4 times a randomLerp between 0.4 and 0.8,
	 * and the speed is 10 to 25 units per second.
	 */
	private Plane spawnPlane() {
		Plane plane = new Plane(this, "JetPlane");
		plane.setEntryExitSegment(myEesGenerator.generateSegment());

		TextureSprite trace = plane.getTrace();
		float traceWidth = (float)(100 + Math.random() * 400) * 1;
		trace.setSize(traceWidth, trace.getHeight());
		
		float scale1 = RandomUtils.randomLerp(0.4f, 0.8f);
		plane.setPlaneScale(1.4f * scale1);
		float speed = (float)(Math.random() * 15 + 10);
		plane.setSpeed(speed);
		
		plane.setPlay(true);
		addChild(plane.getSprite());
		return plane;
	}

	private boolean toShowPlanes() {
		return !getSkyModel().isCoveredWithClouds();
	}

	// layout and overrides
	
	@Override
	protected void doContentPlay(boolean value) {
		// Needs myPlanes, which doContentVisible(true) creates. The spawn listener is added on
		// play and removed on stop.
		for (int i = 0; i < myPlanes.size(); i++) {
			myPlanes.get(i).setPlay(value);
		}
		if (value) {
			mySpawnTimer.start();
			mySpawnTimer.getTickEvent().addEventListener(tickSpawn);
		}
		else {
			mySpawnTimer.stop();
			mySpawnTimer.getTickEvent().removeEventListener(tickSpawn);
		}
	}

	@Override
	protected void doContentVisible(boolean value) {
		// Hiding leaves the planes as they are. Each show discards them and sets the pending flag
		// that doLayout consumes.
		if (!value) return;
		if (myPlanes == null) {
			myPlanes = new ArrayList<Plane>();
			myEesGenerator = new PlaneEesGenerator(this);
			myEesGenerator.setAngle(new Range(2, 5));
			mySpawnTimer = new Timer(60000);
		}
		
		myArePlanesVisible = toShowPlanes();
		myIsSaturatePending = myArePlanesVisible;
		removeAll();
		invalidate();
	}
	
	@Override
	protected void doDispose() {
		// A null myPlanes means the box was never shown, so there is no timer to stop either.
		if (myPlanes != null) {
			removeAll();
			myPlanes = null;
			mySpawnTimer.stop();
		}
		super.doDispose();
	}
	
	@Override
	protected void doLayout() {
		// The flag is cleared before spawning, so later layouts do not add planes again.
		if (myIsSaturatePending) {
			myIsSaturatePending = false;
			if (myArePlanesVisible) {
				saturatePlanes();
			}
		}
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.value;
		boolean arePlanesVisible = toShowPlanes();
		// Only a change in cloud cover removes planes or schedules new ones. Relighting happens
		// only when the stage delta carries all, air or light.
		if (myArePlanesVisible != arePlanesVisible) {
			myArePlanesVisible = arePlanesVisible;
			if (!arePlanesVisible) {
				removeAll();
			}
			else {
				myIsSaturatePending = true;
				invalidate();
			}
		}
		if (!arePlanesVisible) return;
		YoStageModelDelta d = delta.stageDelta;
		if (d == null) return;
		if (d.all | d.air | d.light) {
			updateLight();
		}
	}

	public ClassicSky getClassicSky() {
		return (ClassicSky)mySky;
	}

	/**
	 * Equals the count before the new plane is added, because Plane.createSprite calls this before
	 * planeAdded.
	 */
	public int getNextPlaneIndex() {
		return myPlanes.size();
	}

	public SunlightColorInterpolator getSunlightColorInterpolator() {
		return mySunlightColorInterpolator;
	}

	void planeAdded(Plane plane) {
		myPlanes.add(plane);
	}

	void planeRemoved(Plane plane) {
		// A plane not in the list is logged and ignored.
		int count = myPlanes.indexOf(plane);
		if (count == -1) {
			DebugLog.logSevere("planeRemoved(), plane not found");
			return;
		}
		myPlanes.remove(count);
	}

	// event handling
	
	private Listener<Event> tickSpawn = (event) -> {
		// A missing stage is recorded and the tick is skipped. Otherwise a plane spawns only while
		// planes are visible and a random draw falls below the probability.
		if (getStage() == null) {
			ErrorLogger.recordException(new IllegalStateException("getStage() is null"));
			return;
		}

		if (!myArePlanesVisible) return;
		float p = getPlaneTickGenerationProbability();
		if (Math.random() >= p) {
	    	return;
	    }
	    spawnPlane();
	};
	
	public void debugSpawnPlane() {
		spawnPlane();
	}

}

/*
 * Draws chimney smoke whose puffs follow wind speed and temperature and whose visibility follows a
 * daily fire schedule. At start, three random on/off windows feed a LocalTimeMonitor bound to the
 * stage moment, and a HouseSmoke is built from the "Puff2" textures. Each monitor event, play
 * change and weather update runs validateLife, which starts or stops the smoke only when the
 * wanted state differs. doStart must run before attach, since attach adds the smoke and subscribes
 * to the monitor.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Listener;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.effects.smoke.HouseSmoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class HouseSmokePart extends LandscapePart {
	public static boolean DEBUG = false;
	private static final float START_AGE_MS = 5*60*1000;
	/**
	 * Temperature used when the weather reports NaN.
	 */
	private static final float DEFAULT_TEMPERATURE = 10;
	private HouseSmoke mySmoke;
	private List<LocalTimeMonitorEvent> myEvents;
	private LocalTimeMonitor myFireMonitor;
	private float myX = 0;
	private float myY = 0;
	/**
	 * Depth passed to findColorTransform when lighting the smoke.
	 */
	private float myDistance = 1000;
	private boolean mySmoothSwitch = true;
	private Listener<rs.lib.mp.event.Event> onFireChange = event -> validateLife();

	public HouseSmokePart(float distance) {
		this(distance, "smoke");
	}

	public HouseSmokePart (float distance, String partName) {
		super(partName);
		myDistance = distance;
	}

	private boolean checkLife () {
		// Because && binds tighter than ||, DEBUG or a console test keeps the smoke alive even
		// when the part is not playing.
		return isPlay() && CoreUtils.areEqual(myFireMonitor.getState(), "on") || DEBUG || DebugLog.isConsoleTest;
	}

	/**
	 * Builds three on/off windows. The second bound of each off time starts half of dt after its
	 * on time, so with t1 = 8 the off time is drawn with the bounds 8.5 and 10.
	 */
	private void randomiseEvents () {
		myEvents = new ArrayList<LocalTimeMonitorEvent>();
		float dt = 1;
		float t1 = RandomUtils.randomLerp(7, 9);
		float t2 = RandomUtils.randomLerp(t1 + dt/2, 10);
		myEvents.add(new LocalTimeMonitorEvent(t1, "on"));
		myEvents.add(new LocalTimeMonitorEvent(t2, "off"));
		t1 = RandomUtils.randomLerp(13, 15);
		t2 = RandomUtils.randomLerp(t1 + dt/2, 16);
		myEvents.add(new LocalTimeMonitorEvent(t1, "on"));
		myEvents.add(new LocalTimeMonitorEvent(t2, "off"));
		t1 = RandomUtils.randomLerp(17, 21);
		t2 = RandomUtils.randomLerp(t1 + dt/2, 23);
		myEvents.add(new LocalTimeMonitorEvent(t1, "on"));
		myEvents.add(new LocalTimeMonitorEvent(t2, "off"));
	}

	private void update () {
		// A NaN wind speed becomes 0 and a NaN temperature becomes DEFAULT_TEMPERATURE. In DEBUG
		// the temperature is forced to -20.
		float speed = stageModel.getWindSpeed2d();
		if (Float.isNaN(speed)) speed = 0;
		float t = stageModel.getWeather().temperature.getValue();
		if (Float.isNaN(t)) t = DEFAULT_TEMPERATURE;
		if (DEBUG) t = -20;
		mySmoke.setTemperature(t);
		updateLight();
		// The wind speed is passed to the smoke only when it changed.
		if (mySmoke.getWindSpeed() != speed) {
			mySmoke.setWindSpeed(speed);
			mySmoke.getPlay();
		}
		validateLife();
	}

	private void updateLight () {
		float[] ct = mySmoke.requestColorTransform();
		stageModel.findColorTransform(ct, myDistance);
		mySmoke.applyColorTransform();
	}

	/**
	 * Acts only on a change of state. Stopping clears the existing puffs, and starting saturates
	 * the smoke before play begins.
	 */
	private void validateLife () {
		boolean value = checkLife();
		if (mySmoke.getPlay() == value) return;
		if (!value) mySmoke.clearPuffs();
		if (value) mySmoke.saturate();
		mySmoke.setPlay(value);
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer c = getContentContainer();
		c.addChild(mySmoke);
		// From now on each fire-monitor event rechecks whether the smoke should run.
		myFireMonitor.eventSignal.add(onFireChange);
		update();
	}

	@Override
	protected void doDetach() {
		DisplayObjectContainer c = getContentContainer();
		c.removeChild(mySmoke);
		myFireMonitor.eventSignal.remove(onFireChange);
	}

	@Override
	protected void doDispose () {
		// Before doStart the monitor and smoke are null, so there is nothing to dispose.
		if (!isStarted) return;
		myFireMonitor.dispose();
		mySmoke.dispose();
		mySmoke = null;
	}

	@Override
	protected void doPlay(boolean value) {
		validateLife();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta deltaMask) {
		stageModel.getWindSpeed2d();
		if (deltaMask.all || deltaMask.weather) {
			update();
		} else {
			if (deltaMask.light) updateLight();
		}
	}

	@Override
	protected void doStart() {
		// Events from setEvents or from an earlier start are kept. Otherwise a new random schedule
		// is drawn.
		if (myEvents == null) randomiseEvents();
		myFireMonitor = new LocalTimeMonitor();
		myFireMonitor.setEvents(myEvents);
		myFireMonitor.setMoment(getStageModel().momentModel.moment);
		SpriteTree spriteTree = getYostage().getTextureController().landscapeShareTask.getSpriteTree();
		HouseSmoke smoke = new HouseSmoke(spriteTree.buildTexturesForKey("Puff2"));
		smoke.rotationEnabled = false;
		float scale = getVectorScale();
		// The stored location is multiplied by the vector scale, so myX = 10 at scale 2 places the
		// smoke at 20.
		smoke.setX(scale*myX);
		smoke.setY(scale*myY);
		mySmoke = smoke;
	}

	public HouseSmoke getSmoke () {
		return mySmoke;
	}

	/**
	 * The list reaches the fire monitor only in doStart, so it must be set before the part starts.
	 */
	public void setEvents (List<LocalTimeMonitorEvent> list) {
		myEvents = list;
	}

	public void setLocation (float x, float y) {
		myX = x;
		myY = y;
		if (isAttached) {
			mySmoke.setX(x);
			mySmoke.setY(y);
		}
	}
}

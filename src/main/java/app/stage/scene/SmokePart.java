/*
 * Shows chimney smoke during scheduled hours and tunes it to wind, temperature and light. doStart
 * builds a LocalTimeMonitor with alternating "on" and "off" times and a HouseSmoke from the shared
 * "Puff2" textures. Attach adds the smoke and listens to the schedule, so every schedule event and
 * every update recomputes whether the smoke plays. Web builds treat the schedule as always on and
 * fix the temperature at 5. Weather changes rerun update, and light-only changes just retint.
 */
package app.stage.scene;

import java.util.ArrayList;
import java.util.Arrays;

import app.core.DebugLog;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtils;

import yo.lib.gl.effects.smoke.HouseSmoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class SmokePart extends LandscapePart {
	private HouseSmoke smoke;
	private LocalTimeMonitor sleepSchedule;
	private Listener<Event> lifeListener = event -> validateLife();
	/**
	 * Read once, when the class loads.
	 */
	private static boolean webBuild = DebugLog.isWebBuild;

	public SmokePart () {
		super("smoke");
		lifeListener = event -> validateLife();
	}
	
	private boolean checkLife () {
		// "on" covers 7–10, 14–16.083 and 19–20 local hours; a web build counts as alive at any
		// time.
		return CoreUtils.areEqual(sleepSchedule.getStateName(), "on") || webBuild;
	}
	
	private void update () {
		float wind = stageModel.getWindSpeed2d();
		// Missing wind counts as calm, and a missing temperature below counts as 10.
		if (Float.isNaN(wind)) {
			wind = 0;
		}
		float temperature = stageModel.getWeather().temperature.getValue();
		if (Float.isNaN(temperature)) {
			temperature = 10;
		}
		if(DebugLog.isWebBuild) {
			temperature = 5;
		}
		smoke.setTemperature(temperature);
		updateLight();
		boolean windDidChange = false;
		// Wind is set only when it differs. A change while the smoke is alive clears and refills
		// the puffs, so existing puffs do not keep the old drift.
		if (smoke.getWindSpeed() != wind) {
			smoke.setWindSpeed(wind);
			windDidChange = true;
		}
		if (checkLife() && windDidChange) {
			smoke.clearPuffs();
			smoke.saturate();
		}
		validateLife();
	}
	
	private void updateLight () {
		String season = stageModel.getDay().getSeasonId();
		String groundType = SeasonMap.SEASON_WINTER.equals(season) ? "snow" : "ground";
		// The buffer is requested, filled, then applied, in that order. Using the house light
		// distance makes the smoke match the house colors.
		float[] t = smoke.requestColorTransform();
		stageModel.findColorTransform(t, HouseObjectPart.LIGHT_DISTANCE, groundType);
		smoke.applyColorTransform();
	}
	
	private void validateLife () {
		// The target state is true only when the part is playing and the schedule is alive.
		boolean boo = isPlay() && checkLife();
		boolean isPlay = smoke.getPlay();
		// No-op when play already matches the schedule and the part's play state. Otherwise puffs
		// are cleared, and refilled only when turning on.
		if (isPlay == boo) {
			return;
		}
		smoke.clearPuffs();
		if (boo) {
			smoke.saturate();
		}
		smoke.setPlay(boo);
	}

	@Override
	protected void doAttach() {
        DisplayObjectContainer c = getContentContainer();
        c.addChild(smoke);

        sleepSchedule.eventSignal.add(lifeListener);
    	update();
    	// Sets play directly after update; validateLife inside update may already have set the
    	// same value.
    	smoke.setPlay(isPlay() && checkLife());
	}

	@Override
	protected void doDetach() {
        getContentContainer().removeChild(smoke);
        sleepSchedule.eventSignal.remove(lifeListener);
	}

	@Override
	protected void doDispose() {
		if (sleepSchedule != null) {
			// The monitor is stopped before the reference is dropped, so it no longer emits
			// events.
			sleepSchedule.stop();
			sleepSchedule = null;
		}
		if (smoke != null) {
			smoke.dispose();
			smoke = null;
		}
	}

	@Override
	protected void doPlay(boolean isPlay) {
    	// Unlike validateLife, this changes play without clearing or refilling the puffs.
    	smoke.setPlay(isPlay && checkLife());
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltas) {
		if (deltas.all || deltas.weather) {
			update();
		}
		else if (deltas.light) {
			updateLight();
		}
	}

	@Override
	protected void doStart () {
        // The times are local hours and must ascend; 16.083 is about 16:05.
        ArrayList<LocalTimeMonitorEvent> events = new ArrayList<LocalTimeMonitorEvent>(Arrays.asList(
        	new LocalTimeMonitorEvent(7.000f, "on"),
        	new LocalTimeMonitorEvent(10.000f, "off"),
        	new LocalTimeMonitorEvent(14.000f, "on"),
        	new LocalTimeMonitorEvent(16.083f, "off"),
        	new LocalTimeMonitorEvent(19.000f, "on"),
        	new LocalTimeMonitorEvent(20.000f, "off")
        ));
        sleepSchedule = new LocalTimeMonitor();
        sleepSchedule.setEvents(events);
        sleepSchedule.setMoment(stageModel.momentModel.moment);
        SpriteTree tree = getYostage().getTextureController().landscapeShareTask.getSpriteTree();
		HouseSmoke s = new HouseSmoke(tree.buildTexturesForKey("Puff2"));
		// The smoke sits 153 scaled vector units to the right of the part's origin, at y 0, and
		// shares the landscape vector scale.
		s.setX(getVectorScale() * 153);
		s.setY(0);
		float scale = getVectorScale();
        s.setScaleX(scale);
        s.setScaleY(scale);
        smoke = s;
	}
}

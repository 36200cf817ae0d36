/*
 * Drives a house's lit windows, its chimney smoke child and the tint of its body from the time of
 * day and the light. doStart creates the sleep monitor, a second ticker, the one-shot window timer
 * and the SmokePart. doAttach, which uses those objects, sets the sleep schedule, subscribes to
 * its events and ticks, applies colors and starts the window-shuffling timer chain. Lights show
 * only when it is dark for humans and the schedule is not in "sleep". The timer runs only while
 * the part is playing and the lights are visible.
 */
package app.stage.scene;

import java.util.ArrayList;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.Moment;
import rs.lib.time.MomentTicker;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class HouseObjectPart extends LandscapePart {

	/**
	 * Distance used for every color transform in this part, and also by SmokePart.
	 */
	public static float LIGHT_DISTANCE = 700;
	/**
	 * Distance of the house, and of the trees and fence around it.
	 */
	public static final float PARALLAX_DISTANCE = 600;

	/**
	 * Created in doStart; its "sleep" state hides the lights, and its events call updateLights.
	 */
	private LocalTimeMonitor sleepSchedule;
	private Listener<Event> sleepListener;
	/**
	 * Its second signal reruns setupSleepSchedule, so the hours follow whether the current day is
	 * a weekend.
	 */
	private MomentTicker dayTimer;
	private SmokePart smokePart;
	/**
	 * A single-repeat timer; scheduleTimer replaces its delay on every cycle.
	 */
	private Timer timer;

	// window numbers of the lights container, in groups
	private static final int[][] WINDOW_GROUPS = {{1}, {2}, {6}, {3,4,5} };

	/**
	 * Each firing reshuffles the windows and schedules the next firing, so the chain continues as
	 * long as updatePlayState keeps the timer running.
	 */
	private Listener<Event> timerListener = event -> {
		randomizeWindows();
		scheduleTimer();
	};

	private Listener<Event> lightsListener = event -> updateLights();

	public HouseObjectPart (String name) {
		super(name);
		sleepListener = event -> setupSleepSchedule();
	}

	/**
	 * Randomly switches each window light of the house on or off.
	 */
	private void randomizeWindows() {
		// Windows are found by the name "window<id>_mc" under lights_mc, so each id in
		// WINDOW_GROUPS needs a matching child.
		DisplayObjectContainer lightsContainer = (DisplayObjectContainer) ((DisplayObjectContainer) dob).getChildByName("lights_mc");
		for (int i = 0; i < WINDOW_GROUPS.length; i++) {
			int[] group = WINDOW_GROUPS[i];

			for (int j = 0; j < group.length; j++) {
				int windowId = group[j];
				// Each window is lit with probability one half, decided on its own even inside a
				// group.
				boolean state = Math.random() < .5;

				lightsContainer.getChildByName("window" + windowId + "_mc").setVisible(state);
			}
		}
	}

	private void setupSleepSchedule() {
		boolean isWeekend = stageModel.momentModel.day.isWeekend();
		float toHour;
		float fromHour;
		// Weekends sleep from 2 until 10. Weekdays sleep from 23.5 (23:30) until 7. The wake event
		// has an empty name, so after it the state is no longer "sleep".
		if(isWeekend) {
			toHour = 2;
			fromHour = 10;
		}
		else {
			toHour = 23.5f;
			fromHour = 7;
		}
		
		ArrayList<LocalTimeMonitorEvent> list = new ArrayList<LocalTimeMonitorEvent>();
		list.add(new LocalTimeMonitorEvent(toHour, "sleep"));
		list.add(new LocalTimeMonitorEvent(fromHour, ""));
		sleepSchedule.setEvents(list);
	}
	
	private void updatePlayState () {
		DisplayObjectContainer c = (DisplayObjectContainer)dob;
		boolean isPlay = isPlay();
		DisplayObjectContainer lightContainer = (DisplayObjectContainer) c.getChildByName("lights_mc");
		// Without lights_mc, the play state alone decides.
		if(lightContainer != null) {
			isPlay = isPlay && lightContainer.isVisible();
		}
		if (isPlay) {
			timer.start();
		}
		else {
			timer.stop();
		}
	}
	
	private void updateLights () {
		boolean isDark = stageModel.light.isDarkForHuman();
        DisplayObjectContainer c = (DisplayObjectContainer)dob;
		DisplayObjectContainer container = (DisplayObjectContainer)c.getChildByName("lights_mc");
		boolean isAwake = !CoreUtils.areEqual(sleepSchedule.getStateName(), "sleep");
		boolean visible = isDark && isAwake;
		if (visible != container.isVisible()) {
			container.setVisible(visible);
		}
		// When the lights are hidden, the timer stops and the window tinting is skipped.
		if (!visible) {
			timer.stop();
			return;
		}
		updatePlayState();
		int n = container.getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = container.getChildAt(i);
			// Each window child gets the "light" transform at LIGHT_DISTANCE.
			setDistanceColorTransform(child, LIGHT_DISTANCE, "light");
		}
	}
	
	private void update () {
		updateLight();
	}

	private void updateLight() {
		String groundType = GroundCoverHelper.getGroundType(stageModel);
		DisplayObject body = DisplayUtil.instance.getSpriteByPath(getContentContainer(), "body_mc");
		setDistanceColorTransform(body, LIGHT_DISTANCE, groundType);
		updateLights();
	}

	@Override
	protected void doAttach() {
		// The schedule is set first because update reads its state name through updateLights.
		setupSleepSchedule();
		sleepSchedule.eventSignal.add(lightsListener);
		dayTimer.secondSignal.add(sleepListener);
    	update();
		randomizeWindows();
    	scheduleTimer();
	}

	@Override
	protected void doDetach() {
		sleepSchedule.eventSignal.remove(lightsListener);
		timer.stop();
		dayTimer.secondSignal.remove(sleepListener);
	}

	@Override
	protected void doDispose() {
		// Returns early when doStart never ran, because none of the objects below exist.
		if(sleepSchedule == null) return;
		sleepSchedule.stop();
		dayTimer.dispose();
		timer.getTickEvent().remove(timerListener);
		timer = null;
	}

	@Override
	protected void doPlay(boolean isPlay) {
		updatePlayState();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltas) {
		// A full change also reshuffles the windows, not only the colors.
		if (deltas.all) {
			randomizeWindows();
			update();
		}
		else if (deltas.light) {
			updateLight();
		}
	}

	@Override
	protected void doStart () {
		Moment moment = stageModel.momentModel.moment;
		sleepSchedule = new LocalTimeMonitor(moment);
		dayTimer = new MomentTicker(moment);

		timer = new Timer(1000, 1);
		timer.getTickEvent().add(timerListener);

		smokePart = new SmokePart();
		add(smokePart);
	}

	private void scheduleTimer () {
		// whole seconds between 60 and 180
		long delay = (long)(60 + Math.random() * 2 * 60) * 1000;
		timer.setDelay(delay);
		timer.reset();
		// After the reset, the timer restarts only if the part is playing and the lights are
		// visible.
		updatePlayState();
	}
}

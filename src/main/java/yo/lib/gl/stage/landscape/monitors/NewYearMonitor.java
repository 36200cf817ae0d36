/*
 * Works out from the stage model's moment, season and location whether a snowman and garlands
 * should be shown, and raises a signal only when one of these flags flips. setStageModel
 * subscribes to the model's change signal and runs update at once; after that, only deltas flagged
 * all or day trigger a new update. update reads the model, so a model must be set before it is
 * called. dispose unsubscribes and drops the model. Setting DEBUG forces both flags on.
 */
package yo.lib.gl.stage.landscape.monitors;

import app.events.Signal;
import app.events.ValueEvent;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class NewYearMonitor {
	private static long TEST_DATE = DateUtil.fromDate(2020, 3, 30);
	public static boolean DEBUG = false;
	private YoStageModel myStageModel;
	/**
	 * Changes flagged only as light or weather leave both flags as they are.
	 */
	private Listener<Event> onStageChange = event -> {
		YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
		if (delta.all || delta.day) {
			update();
		}
	};
	private boolean myShowSnowman = false;
	private boolean myShowGarlands = false;
	public static final String EVENT_SNOWMAN_VISIBLE_CHANGE = "snowmanVisibleChange";
	public static final String EVENT_GARLANDS_VISIBLE_CHANGE = "garlandsVisibleChange";
	public Signal onSnowmanVisibleChange = new Signal();
	public Signal onGarlandsVisibleChange = new Signal();

	public NewYearMonitor(YoStageModel stageModel) {
		setStageModel(stageModel);
	}

	public void dispose() {
		if (myStageModel == null) {
			return;
		}
		myStageModel.onChange.removeListener(onStageChange);
		myStageModel = null;
	}

	public boolean getShowSnoman() {
		return myShowSnowman;
	}

	/**
	 * A null value only clears the reference; it runs no update and subscribes nothing.
	 */
	public void setStageModel(YoStageModel value) {
		myStageModel = value;
		if (myStageModel == null) {
			return;
		}
		myStageModel.onChange.add(onStageChange);
		update();

	}
	
	public boolean toShowGarlands () {
		return myShowGarlands;
	}
	
	public void update() {
		// Without location info the CIS check below cannot be made, so both flags keep their
		// previous values.
		if (myStageModel.getLocation().getInfo() == null) {
			return;
		}
		boolean isYes = myStageModel.haveFun();
		long moment = myStageModel.moment.getTime();
		
		long external = DateUtil.nowAtGmtOffset(myStageModel.moment.getTimeZone());
		long diff = DateUtil.diffDays(moment, external);
		long countingFrom = NewYear.NY_END;
		if (myStageModel.getLocation().getInfo().isCis()) countingFrom = NewYear.CIS_NY_END;
		// CIS locations count the New Year period up to CIS_NY_END instead of NY_END, which keeps
		// garlands up a few days longer.
		boolean beforeNewYear = !(DateUtil.compareDates(moment, countingFrom, false) > 0);
		boolean afterChristmas = !(DateUtil.compareDates(moment, NewYear.CHRISTMAS_START, false) < 0); //we are not before christmas;
		boolean christmasOrNewYear = afterChristmas || beforeNewYear;
		boolean beforeSummer = ! (DateUtil.compareDates(moment, NewYear.AVERAGE_SUMMER_START, false) > 0);
		boolean winter = myStageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
		// A snowman needs the fun setting, a winter season and a moment that is on or after the
		// Christmas start or not after the average summer start.
		boolean needSnowman = isYes && winter && (afterChristmas || beforeSummer);
		if (NewYearMonitor.DEBUG) needSnowman = true;
		// The signal fires only on a real change, so repeated updates with the same result
		// dispatch nothing.
		if (myShowSnowman != needSnowman) {
			myShowSnowman = needSnowman;
			Event event = new Event(EVENT_SNOWMAN_VISIBLE_CHANGE);
			onSnowmanVisibleChange.dispatch(event);
		}
		
		boolean needGarlands = isYes && christmasOrNewYear;
		if (NewYearMonitor.DEBUG) needGarlands = true;
		
		if (myShowGarlands != needGarlands) {
			myShowGarlands = needGarlands;
			Event event = new Event(EVENT_GARLANDS_VISIBLE_CHANGE);
			onGarlandsVisibleChange.dispatch(event);
		}
	}
}

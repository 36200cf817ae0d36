/*
 * Models a street cafe. It tracks whether the local hour lies between openTime and closeTime,
 * rechecks this on each stage model change and signals onOpenChange only on a transition. Chairs
 * are kept and also registered as street locations, and tables are kept for attach(), which hides
 * vases. It gives the expected seat density by weekday and hour, the actual busy ratio, and random
 * chair picks. A linked room takes closeTime as its sleep time and openTime as its wake time.
 */
package yo.lib.gl.town.cafe;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.FloatInterpolator;
import app.core.Interpolator2;
import app.core.KeyFrame;
import app.core.Range;
import app.events.Signal;
import app.events.ValueEvent;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.TimeFormatter;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class Cafe {
	public Signal onOpenChange = new Signal();

	private final Listener<Event> onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
			// A day change only refreshes the room times; the open state is recomputed on every
			// change.
			if(delta.day) updateOpenCloseTime();

			boolean isOpen = checkOpen();
			if(myIsOpen != isOpen) {
				myIsOpen = isOpen;
				onOpenChange.dispatch(null);
			}
		}
	};

	/**
	 * Density [0..1] rate of busy/free chairs. 0 always free chairs, 1 all chairs are busy.
	 */
	public float findCurrentExpectedDensity() {
		MomentModel m = myStreetLife.getStageModel().momentModel;
		int w = m.day.getWeekDay();

		Interpolator2 ip = ourWorkdaysDensityInterpolator;
		// Weekdays 5, 6 and 0 have their own curves, and every other value uses the workday curve.
		if(w == 5) ip = ourFridayDensityInterpolator;
		else if(w == 6) ip = ourSaturdayDensityInterpolator;
		else if(w == 0) ip = ourSundayDensityInterpolator;

		// The curve is sampled at the local real hour, so a workday at 14 lies between two 0.7 key
		// frames and gives 0.7.
		return (Float) ip.get(m.moment.getLocalRealHour());
	}

	private static final FloatInterpolator ourWorkdaysDensityInterpolator = new FloatInterpolator(new KeyFrame[] {
			new KeyFrame(0, 0.0f), new KeyFrame(7, 0.0f), // zero people until open
			new KeyFrame(8, 0.2f), new KeyFrame(12, 0.2f),
			new KeyFrame(13, 0.7f), new KeyFrame(15, 0.7f), // busy noon hours
			new KeyFrame(16, 0.2f), new KeyFrame(18, 0.5f),
			new KeyFrame(20, 0.7f), new KeyFrame(23, 0.2f)
	});

	private static final FloatInterpolator ourFridayDensityInterpolator = new FloatInterpolator(new KeyFrame[] {
			new KeyFrame(2, 0.0f), new KeyFrame(8, 0.2f),
			new KeyFrame(12, 0.2f), new KeyFrame(13, 0.7f), // lunch
			new KeyFrame(15, 0.7f), new KeyFrame(16, 0.2f),
			new KeyFrame(17, 0.2f), new KeyFrame(18, 0.7f),
			new KeyFrame(20, 1.0f), new KeyFrame(22, 1.0f),
			new KeyFrame(23, 0.5f)
	});

	private static final FloatInterpolator ourSaturdayDensityInterpolator = new FloatInterpolator(new KeyFrame[] { new KeyFrame(2,
			0.0f), new KeyFrame(7, 0.0f),
			new KeyFrame(8, 0.2f),
			new KeyFrame(12, 0.5f),
			new KeyFrame(18, 0.7f),
			new KeyFrame(20, 1.0f),
			new KeyFrame(22, 1.0f),
			new KeyFrame(23, 0.5f)
	});

	private static final FloatInterpolator ourSundayDensityInterpolator = new FloatInterpolator(new KeyFrame[] { new KeyFrame(0,
			0.0f), new KeyFrame(7, 0.0f),
			new KeyFrame(8, 0.2f),
			new KeyFrame(12, 0.5f),
			new KeyFrame(18, 0.5f),
			new KeyFrame(20, 0.2f)
	});

	/**
	 * Checks whether the local hour is between opening and closing hours.
	 */
	private boolean checkOpen() {
		// With the defaults 9 and 1, the closing hour is numerically below the opening hour.
		return TimeFormatter.isWithinHours(myStreetLife.getStageModel().moment.getLocalRealHour(), openTime, closeTime);
	}

	private int findBusyCount() {
		int width = myChairs.size();
		int busyCount = 0;
		for(int i = 0; i < width; i++) {
			if(myChairs.get(i).man != null) {
				busyCount++;
			}
		}

		return busyCount;
	}

	public boolean isGoodWeather() {
		MomentWeather weather = myStreetLife.getStageModel().getWeather();
		float t = weather.feelsLikeTemperature.safeValue;
		Precipitation pp = weather.sky.precipitation;
		// The negated comparison makes a NaN temperature count as good weather.
		return !pp.isRain() && !pp.isHail() && !(t < -5);
	}

	public float findDensity() {
		int n = findBusyCount();
		// With no chairs this is 0f / 0, which gives NaN.
		return (float) n / myChairs.size();
	}

	public int getChairCount() {
		return myChairs.size();
	}

	public CafeChairLocation[] getChairPair() {
		// Requires at least three chairs, because it reads indices 1 and 2.
		return new CafeChairLocation[] { myChairs.get(1), myChairs.get(2) };
	}

	public CafeChairLocation randomiseChair(boolean isAllowBusy) {
		CafeChairLocation chairLoc = null;
		if(!isAllowBusy) {
			// don't find free chair, simply randomise
			int n = (int)(myChairs.size() * Math.random());
			return myChairs.get(n);
		} else {
			// countFreeChair, select random free:
			int busyCount = findBusyCount();
			int freeCount = myChairs.size() - busyCount;
			if(freeCount == 0) {
				return null;
			}

			// Here n is the rank among free chairs. For example, with five chairs of which 0 and 2
			// are busy, freeCount is 3; n = 1 skips chair 1 and returns chair 3.
			int n = (int)(freeCount * Math.random());

			int chairsCount = myChairs.size();
			for(int i = 0; i < chairsCount; i++) {
				CafeChairLocation item = myChairs.get(i);
				if(item.man == null) {
					if(n == 0) {
						chairLoc = item;
						break;
					} else {
						n--;
					}
				}
			}
		}

		// Only reached if the walk finds fewer free chairs than findBusyCount implied.
		if(chairLoc == null) {
			DebugLog.logSevere("randomiseChair(), unexpected code reach");
			return null;
		}

		return chairLoc;
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	private void updateOpenCloseTime() {
		if(myRoom != null) updateRoomSleepWakeTime();
	}

	public Cafe(StreetLife streetLife) {
		myStreetLife = streetLife;
		// The open state is computed at construction, so onOpenChange fires only for later
		// transitions.
		myStreetLife.getStageModel().onChange.add(onStageModelChange);
		myIsOpen = checkOpen();
	}

	public void dispose() {
		myStreetLife.getStageModel().onChange.removeListener(onStageModelChange);
		// Most methods read myStreetLife, so dispose has to be the last call.
		myStreetLife = null;
	}

	@SuppressWarnings("SpellCheckingInspection") public String name = null;
	public float openTime = 9;
	public float closeTime = 1;
	public Range stayRange = new Range(30000, 60000);

	private boolean myIsOpen = false;

	private StreetLife myStreetLife;
	private Room myRoom = null;
	private ArrayList<CafeTable> myTables = new ArrayList<CafeTable>();
	private ArrayList<CafeChairLocation> myChairs = new ArrayList<CafeChairLocation>();

	public void addChair(CafeChairLocation location) {
		myChairs.add(location);
		// Every chair is also registered as a location on the street life.
		myStreetLife.addLocation(location);
	}

	public void addTable(CafeTable table) {
		myTables.add(table);
	}

	public void attach() {
		DisplayObjectContainer streetMc = myStreetLife.getContentContainer();
		// A null name uses the street container itself; otherwise the child with the cafe's name
		// is searched for tables.
		DisplayObjectContainer mc = name != null ? (DisplayObjectContainer)streetMc.getChildByName(name) : streetMc;
		String season = myStreetLife.getStageModel().getDay().getSeasonId();
		boolean isWarmSeason = !CoreUtils.areEqual(season, SeasonMap.SEASON_WINTER) && !CoreUtils.areEqual(season, SeasonMap.SEASON_NAKED);
		int n = myTables.size();
		for(int i = 0; i < n; i++) {
			DisplayObjectContainer tableMc = (DisplayObjectContainer)mc.getChildByName(myTables.get(i).name);
			if(tableMc == null) DebugLog.logSevere("tableMc is null");
			DisplayObject vaseMc = tableMc.getChildByName("vase");
			// Vases are hidden out of warm season, and on about 10% of tables otherwise.
			if(!isWarmSeason || Math.random() < 0.1) vaseMc.setVisible(false);
		}
	}

	public void detach() {
		int n = myChairs.size();
		for(int i = 0; i < n; i++) {
			// Marks every chair not busy.
			myChairs.get(i).setBusy(false);
		}
	}

	private void updateRoomSleepWakeTime() {
		myRoom.sleepTime = closeTime;
		myRoom.wakeTime = openTime;
	}

	public void setRoom(Room room) {
		// Setting the same room again changes nothing; a new room gets the current close and open
		// hours.
		if(myRoom == room) return;

		myRoom = room;
		updateRoomSleepWakeTime();
	}
}

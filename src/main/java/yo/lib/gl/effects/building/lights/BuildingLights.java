/*
 * Switches a building's window sprites on and off by the local hour. Each room gets randomly drawn
 * on and off hours, laid out once on the first isRoomLit call. update() reads the hour from the
 * Moment given to setMoment and sets every window of the BuildingWindowSheet child by its room.
 * Between setPlay(true) and setPlay(false), each tick of a 5000 ms Timer toggles one random
 * window. The type must be set and the sheet filled before the first update, because the hours are
 * drawn only once.
 */
package yo.lib.gl.effects.building.lights;

import java.util.Random;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;

import yo.lib.model.location.LocationInfo;

/**
 * Lit windows of a building over the day. Every room gets its own evening hour (16:30 to 21:00)
 * when its light goes on and night hour (21:30 to 1:30) when it goes off, and some rooms are lit
 * in the early morning (from 5:30 to 8:30); so the building lights up window by window at dusk and
 * goes dark late at night. While playing, now and then a light is switched on or off for a while.
 * The air colour transform dims the windows with distance and fog. An office building (type 2)
 * is lit on working hours instead: from 7:30 to 9:00 until 17:00 to 20:30.
 */
public class BuildingLights extends DisplayObjectContainer {
	public final BuildingWindowSheet windowSheet;
	/**
	 * 1 a dwelling, 2 an office building.
	 */
	public int type = 1;

	private final int myWindowCount;
	private final Random myRandom = new Random();
	private float[] myOnHours;
	private float[] myOffHours;
	private float[] myMorningOnHours;
	private float[] myMorningOffHours;
	private Moment myMoment;
	private LocationInfo myLocationInfo;
	private final Timer myFlickerTimer = new Timer(5000);

	private final Listener<Event> onFlickerTick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			int n = windowSheet.getWindowCount();
			if (n == 0) return;
			int i = myRandom.nextInt(n);
			// A flickered window stays toggled only until the next update() sets it again from the
			// hours.
			windowSheet.setWindowLit(i, !windowSheet.isWindowLit(i));
		}
	};

	/**
	 * windowCount: how many windows the building gets, for laying out the room hours.
	 */
	public BuildingLights(int windowCount) {
		myWindowCount = windowCount;
		windowSheet = new BuildingWindowSheet();
		addChild(windowSheet);
		myFlickerTimer.getTickEvent().add(onFlickerTick);
	}

	private void randomiseHours() {
		// n is larger than the largest room number the sheet has recorded, so room indexes
		// normally need no wrap; for example, 12 windows in 5 rooms give 12 entries.
		int n = Math.max(myWindowCount, windowSheet.currentRoomCount + 1);
		myOnHours = new float[n];
		myOffHours = new float[n];
		myMorningOnHours = new float[n];
		myMorningOffHours = new float[n];
		for (int i = 0; i < n; i++) {
			if (type == 2) {
				myOnHours[i] = 7.5f + myRandom.nextFloat() * 1.5f;
				myOffHours[i] = 17f + myRandom.nextFloat() * 3.5f;
				// -1 makes the morning test in isRoomLit always fail, since hour >= -1 and hour <
				// -1 cannot both hold.
				myMorningOnHours[i] = myMorningOffHours[i] = -1;
				continue;
			}
			myOnHours[i] = 16.5f + myRandom.nextFloat() * 4.5f;
			// Off hours past 24 stand for the small hours of the next day; for example, 25.2 means
			// 1:12, and isRoomLit handles it with a wrap test.
			myOffHours[i] = 21.5f + myRandom.nextFloat() * 4f;
			// About 30% of rooms also get a morning light lasting 0.5 to 2 hours, switched on
			// between 5:30 and 7:00.
			if (myRandom.nextFloat() < 0.3f) {
				myMorningOnHours[i] = 5.5f + myRandom.nextFloat() * 1.5f;
				myMorningOffHours[i] = myMorningOnHours[i] + 0.5f + myRandom.nextFloat() * 1.5f;
			} else {
				myMorningOnHours[i] = myMorningOffHours[i] = -1;
			}
		}
	}

	public void setMoment(Moment moment) {
		myMoment = moment;
		update();
	}

	public void setLocationInfo(LocationInfo info) {
		myLocationInfo = info;
	}

	public LocationInfo getLocationInfo() {
		return myLocationInfo;
	}

	/**
	 * Whether a room's light is on at a local hour (0..24).
	 */
	public boolean isRoomLit(int room, float hour) {
		if (myOnHours == null) randomiseHours();
		// Room numbers beyond the tables wrap around by modulo and share the hours of a lower
		// room.
		room = room % myOnHours.length;
		float off = myOffHours[room];
		// With on 18.0 and off 23.0, the room is lit from 18:00 to 23:00; an off hour of 24 or
		// more keeps it lit until midnight.
		if (hour >= myOnHours[room] && (hour < off || off >= 24)) return true;
		// An off hour past midnight, such as 25.0, also lights the hours before 1.0, which is the
		// after-midnight part of the same evening.
		if (off > 24 && hour < off - 24) return true;
		return hour >= myMorningOnHours[room] && hour < myMorningOffHours[room];
	}

	public void update() {
		// Nothing is lit before a moment is set; setMoment calls this at once.
		if (myMoment == null) return;
		float hour = myMoment.getLocalRealHour();
		int n = windowSheet.getWindowCount();
		for (int i = 0; i < n; i++) {
			windowSheet.setWindowLit(i, isRoomLit(windowSheet.getRoom(i), hour));
		}
	}

	public void updateAirColorTransform(float[] ct) {
		windowSheet.setColorTransform(ct);
	}

	public void setPlay(boolean value) {
		myFlickerTimer.setRunning(value);
	}

	@Override
	protected void doDispose() {
		// The listener is removed and the timer stopped so that no further flicker ticks touch the
		// sheet.
		myFlickerTimer.getTickEvent().remove(onFlickerTick);
		myFlickerTimer.stop();
		super.doDispose();
	}
}

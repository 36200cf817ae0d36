/*
 * Sets up the town hall house: six office windows with fixed hours, then an entrance hall with two
 * doors. The doors share their sounds, opening angle and height, and differ only in x position and
 * pivot axis. doRandomiseWakeSleep runs the house's usual randomisation and then blanks the office
 * hours on weekend days.
 */
package app.town.townhall;

import rs.lib.mp.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * The town hall: offices lit during office hours (w1 to w6) and an entrance hall with a double
 * entrance, door1 and door2. Unless given a distance it stands at the street's 300.
 */
public class TownHallPart extends SimpleHousePart {
	private static final float STREET_DISTANCE = 300.0f;
	public Door door1;
	public Door door2;

	public TownHallPart(String path) {
		this(path, STREET_DISTANCE);
	}

	public TownHallPart(String path, float distance) {
		super(path, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		// Windows w1 to w6 each get their own office room, with hours 8 to 19.
		for (int i = 1; i <= 6; i++) {
			Room office = new Room(myHouse, Room.SHOP);
			office.wakeTime = 8.0f;
			office.sleepTime = 19.0f;
			roomFactory.windowClassic(office, "w" + i);
		}
		Room hall = new Room(myHouse, Room.HALL);
		door1 = createDoor(hall, "door1", 630.0f, 1);
		door2 = createDoor(hall, "door2", 670.0f, 2);
	}

	private Door createDoor(Room hall, String name, float vectorX, int pivotAxis) {
		Door door = new Door(hall, name);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		// Vector coordinates are scaled to the screen, so door1 is entered at (630, 1040) times
		// getVectorScale, for example (315, 520) at scale 0.5.
		door.enterScreenPoint = new Point2(vectorX * getVectorScale(), 1040.0f * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(110.0f);
		door.getController().setPivotAxis(pivotAxis);
		hall.addChild(door);
		return door;
	}

	/**
	 * The offices are closed at weekends.
	 */
	@Override
	protected void doRandomiseWakeSleep(Room room) {
		super.doRandomiseWakeSleep(room);
		// Runs after super so that the NaN values overwrite whatever it chose; the hall is never
		// blanked.
		if (room.type == Room.SHOP && stageModel.getDay().isWeekend()) {
			room.wakeTime = Float.NaN;
			room.sleepTime = Float.NaN;
			room.light.timeWake = Float.NaN;
			room.light.timeSleep = Float.NaN;
			room.light.noSleep = false;
		}
	}
}

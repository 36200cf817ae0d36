/*
 * Builds a school house with a glowing garland and ten living rooms made with visited-style
 * lights. It also has one attic room and an entrance room holding two doors. It overrides wake and
 * sleep randomisation: on weekend days the room lights get no times, and on other days the times
 * come from the static ranges.
 */
package app.town.lineup;

import app.core.Range;
import rs.lib.mp.display.Point2;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class SchoolHousePart extends SimpleHousePart {
	/**
	 * Wake falls between 8.0 and 8.1 and sleep between 15 and 17. Every instance shares these
	 * ranges.
	 */
	static private Range wakeRange = new Range(8.0f, 8.1f);
	static private Range sleepRange = new Range(15f, 17f);

	public SchoolHousePart(String name, float distance) {
		super(name, distance);
		GarlandPart p = new GarlandPart("garland");
		p.setDistance(310.0f);
		p.setStyle(2);
		p.period = 5000;
		p.setGlowAlpha(0.6f);
		add(p);
	}

	/**
	 * Every living room made here gets the same visited-style light settings from the room
	 * factory's classic living room.
	 */
	private Room createLivingRoom(String roomName) {
		Room room = myHouse.getRoomFactory().livingClassic(roomName);
		room.light.setVisitedStyle(0.9f, 1500000L);
		return room;
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		Room room = createLivingRoom("w1");
		room.addChild(new SimpleWindow(room, "w2"));
		room = createLivingRoom("w3");
		room = createLivingRoom("w4");
		room = createLivingRoom("w5");
		room = createLivingRoom("w6");
		room = createLivingRoom("w7");
		room = createLivingRoom("w8");
		roomFactory.windowClassic(room, "w9");
		room = createLivingRoom("w10");
		room.addChild(new SimpleWindow(room, "w11"));
		room = createLivingRoom("w12");
		room = createLivingRoom("w13");
		roomFactory.atticClassic("w14");
		// Both doors share one room. door1 pivots on axis 1 and door2 on axis 2, and their entry
		// points sit 36 vector units apart at y 1040.
		Room roomDoorLeft = new Room(myHouse, 1);
		Door door1 = new Door(roomDoorLeft, "door1");
		door1.openSoundName = "door_open-01";
		door1.closeSoundName = "door_close-03";
		door1.enterScreenPoint = new Point2(798.0f * getVectorScale(), 1040.0f * getVectorScale());
		door1.enterRadius = 4;
		door1.getController().setMaxAngle(120.0f);
		door1.getController().setPivotAxis(1);
		roomDoorLeft.addChild(door1);
		Door door2 = new Door(roomDoorLeft, "door2");
		door2.openSoundName = "door_open-02";
		door2.closeSoundName = "door_close-02";
		door2.enterScreenPoint = new Point2(834.0f * getVectorScale(), 1040.0f * getVectorScale());
		door2.enterRadius = 4;
		door2.getController().setMaxAngle(120.0f);
		door2.getController().setPivotAxis(2);
		roomDoorLeft.addChild(door2);
	}

	@Override
	protected void doRandomiseWakeSleep(Room room) {
		boolean isWeekend = false;
		RoomLight roomLight = room.light;
		if (stageModel.getDay().isWeekend()) {
			// On weekend days the times become NaN and noSleep becomes false, and the method
			// returns before any random draw.
			roomLight.timeWake = Float.NaN;
			roomLight.timeSleep = Float.NaN;
			roomLight.noSleep = isWeekend;
			return;
		}
		// The modulo 24 wraps any value of 24 or more. With these ranges it has no effect: 16.3 %
		// 24 is 16.3.
		roomLight.timeWake = RandomUtils.randomFloat(wakeRange) % 24.0f;
		roomLight.timeSleep = RandomUtils.randomFloat(sleepRange) % 24.0f;
		// About one weekday room in twenty is marked noSleep; the rest get false.
		roomLight.noSleep = Math.random() < 0.05000000074505806d ? true : isWeekend;
	}
}

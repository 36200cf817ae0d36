/*
 * Builds the cafe house. The constructor adds a garland, and doAddRooms creates one room with two
 * windows and a door. That room gets wake and sleep times drawn at random from two static ranges
 * shared by every instance. The door field is null until doAddRooms runs.
 */
package app.town.cafe.row;

import app.core.Range;
import rs.lib.mp.display.Point2;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class CafeHousePart extends SimpleHousePart {
	/**
	 * The bounds are 6.75 to about 7.167. In 10 / 60f the 60f operand is a float, so the division
	 * yields a sixth rather than the integer zero.
	 */
	static private Range wakeRange = new Range(6.75f, 7f + 10 / 60f);
	/**
	 * The sleep bounds are 0 to 0.5, since 30 / 60f is float division as well.
	 */
	static private Range sleepRange = new Range(0f, 0f + 30 / 60f);
	public Door door;

	public CafeHousePart(String name, float distance) {
		super(name, distance);
		GarlandPart p = new GarlandPart("garland");
		p.setDistance(245.0f);
		p.period = 2000;
		p.offPhase = 0.1f;
		p.frameFraction = 0.5f;
		p.setStyle(1);
		add(p);
	}

	@Override
	protected void doAddRooms() {
		//cafe
		Room cafeRoom = new Room(myHouse, 2);
		cafeRoom.wakeTime = RandomUtils.randomFloat(wakeRange);
		cafeRoom.sleepTime = RandomUtils.randomFloat(sleepRange);
		SimpleWindow w1 = new SimpleWindow(cafeRoom, "w1");
		cafeRoom.addChild(w1);
		SimpleWindow w2 = new SimpleWindow(cafeRoom, "w2");
		cafeRoom.addChild(w2);
		this.door = new Door(cafeRoom);
		this.door.openSoundName = "door_open-01";
		this.door.closeSoundName = "door_close-03";
		this.door.enterScreenPoint = new Point2(683.0f * getVectorScale(), 1119.0f * getVectorScale());
		this.door.getController().setMaxAngle(120.0f);
		this.door.getController().setPivotAxis(2);
		cafeRoom.addChild(this.door);
	}
}

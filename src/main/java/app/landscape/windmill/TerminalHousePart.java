/*
 * Builds the station terminal as a house part. The constructor adds a clock, flowers, the location
 * name board and three light-material signs, all at distance 170. doAddRooms then creates four
 * classic living rooms from the house's room factory and attaches a door to three of them. The
 * door fields stay null until doAddRooms runs.
 */
package app.landscape.windmill;

import rs.lib.mp.display.Point2;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.clock.ClockPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * Station terminal with a clock, name board, signs and three doors
 */
public final class TerminalHousePart extends SimpleHousePart {
	public Door door1;
	public Door door2;
	public Door door3;

	public TerminalHousePart(String path, float distance) {
		super(path, distance);
		add(new ClockPart("clock", 170.0F));
		add(new StaticObjectPart("flowers_center", 170.0F));
		add(new NameBoardPart("name_board", 170.0F));

		// The three signs use the same "light" material as the name board.
		StaticObjectPart obj = new StaticObjectPart("board1", 170.0F);
		obj.setMaterial("light");
		add(obj);

		obj = new StaticObjectPart("board2", 170.0F);
		obj.setMaterial("light");
		add(obj);

		obj = new StaticObjectPart("board3", 170.0F);
		obj.setMaterial("light");
		add(obj);
	}

	public final Door getDoor1() {
		return this.door1;
	}

	public final Door getDoor2() {
		return this.door2;
	}

	public final Door getDoor3() {
		return this.door3;
	}

	@Override
	protected void doAddRooms() {
		House myHouse = this.myHouse;
		RoomFactory roomFactory = myHouse.getRoomFactory();
		Room left = roomFactory.livingClassic("w1");
		this.door1 = new Door(left, "door1");
		Door door = this.door1;
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// The enter point is in vector units times the vector scale. At scale 2, door1's point is
		// (906, 2312).
		door.setEnterScreenPoint(new Point2(453.0F * this.getVectorScale(), 1156.0F * this.getVectorScale()));
		door.enterRadius = 8;
		door.getController().setMaxAngle(120.0F);
		door.getController().setPivotAxis(1);
		left.addChild(door);
		// Room w2 gets no door.
		roomFactory.livingClassic("w2");
		Room right = roomFactory.livingClassic("w3");
		this.door3 = new Door(right, "door3");
		door = this.door3;
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		door.setEnterScreenPoint(new Point2(753.0F * this.getVectorScale(), 1156.0F * this.getVectorScale()));
		door.enterRadius = 8;
		door.getController().setMaxAngle(120.0F);
		door.getController().setPivotAxis(2);
		right.addChild(door);
		// door2 belongs to w4. Its x of 660 lies between door1 at 453 and door3 at 753.
		Room last = roomFactory.livingClassic("w4");
		this.door2 = new Door(last, "door2");
		door = this.door2;
		// door2 uses the second open and close sounds; the single doors share the first.
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.setEnterScreenPoint(new Point2(660.0F * this.getVectorScale(), 1156.0F * this.getVectorScale()));
		// door2 gets a wider enter radius of 20 and a left controller as well as the main one,
		// both limited to 100 degrees. The other doors use radius 8 and 120 degrees.
		door.enterRadius = 20;
		door.getLeftController().setMaxAngle(100.0F);
		door.getController().setMaxAngle(100.0F);
		door.getController().setPivotAxis(2);
		last.addChild(door);
	}
}

/*
 * Builds the standard rooms of its house; each room joins the house when constructed, and every
 * room made here is of type LIVING. A classic room gets a SimpleWindow wrapped in a
 * ClassicWindowBox and an empty room a bare SimpleWindow. An attic room is a classic room whose
 * light uses the visited style.
 */
package yo.lib.gl.town.house;

import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

/**
 * Makes the usual rooms of a house, each shown by the window of the given name: a classic window
 * has people and cats passing behind it at night, an empty one has not. Attic rooms are lit only
 * part of the time.
 */
public class RoomFactory {
    private static final float ATTIC_VISIT_CHANCE = 0.4f;
    /**
     * Thirty minutes in ms: every half hour of scene time, an attic is lit again with a 0.4
     * chance.
     */
    private static final long ATTIC_VISIT_PERIOD = 30 * 60 * 1000L;
    private final House myHouse;

    public RoomFactory(House house) {
        myHouse = house;
    }

    public Room livingClassic(String windowName) {
        Room room = new Room(myHouse, Room.LIVING);
        windowClassic(room, windowName);
        return room;
    }

    public Room livingEmpty(String windowName) {
        Room room = new Room(myHouse, Room.LIVING);
        room.addChild(new SimpleWindow(room, windowName));
        return room;
    }

    public Room atticClassic(String windowName) {
        Room room = new Room(myHouse, Room.LIVING);
        room.light.setVisitedStyle(ATTIC_VISIT_CHANCE, ATTIC_VISIT_PERIOD);
        windowClassic(room, windowName);
        return room;
    }

    /**
     * Adds a classic window of the given name to the room.
     */
    public Window windowClassic(Room room, String windowName) {
        Window window = new SimpleWindow(room, windowName);
        // The box is built around the window before the window joins the room; the factory keeps
        // no reference to the box.
        new ClassicWindowBox(window);
        room.addChild(window);
        return window;
    }
}

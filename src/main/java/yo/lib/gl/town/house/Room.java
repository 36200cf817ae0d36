/*
 * Holds one room's children and light and passes the house's lifecycle on to them. Children are
 * attached, played and relit only while the room is attached. A child added later is brought up to
 * the house's current state at once.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

/**
 * A room of a house: its light and the windows and doors that show it. LIVING rooms follow the
 * wake and sleep times of their people, HALL rooms (behind a door) too, SHOP rooms their own
 * opening hours (wakeTime to sleepTime). The room joins its house when made.
 */
public class Room {
    public static final int LIVING = 0;
    public static final int HALL = 1;
    public static final int SHOP = 2;

    public final RoomLight light;
    public final int type;
    /**
     * NaN means the room light falls back to its own timeWake and timeSleep.
     */
    public float wakeTime = Float.NaN;
    public float sleepTime = Float.NaN;
    private final House myHouse;
    private final ArrayList<RoomChild> myChildren = new ArrayList<>();
    private boolean myIsAttached = false;

    public Room(House house, int type) {
        myHouse = house;
        this.type = type;
        // The light is made before the room joins the house, because joining an attached house
        // attaches the room, and attaching updates the light.
        light = new RoomLight(this);
        house.addRoom(this);
    }

    public Room(House house) {
        this(house, LIVING);
    }

    public House getHouse() {
        return myHouse;
    }

    public ArrayList<RoomChild> getChildren() {
        return myChildren;
    }

    public void addChild(RoomChild child) {
        myChildren.add(child);
        if (!myIsAttached) return;
        child.attach();
        // A late child gets the house's current play state and colour transforms, so it matches
        // the children added before it.
        child.setPlay(myHouse.isPlay());
        child.updateLight(myHouse.getCt(), myHouse.getAirCt());
    }

    void attach() {
        myIsAttached = true;
        for (RoomChild child : myChildren) child.attach();
        light.update();
    }

    void detach() {
        myIsAttached = false;
        for (RoomChild child : myChildren) child.detach();
    }

    void dispose() {
        for (RoomChild child : myChildren) child.dispose();
        myChildren.clear();
    }

    void setPlay(boolean play) {
        for (RoomChild child : myChildren) child.setPlay(play);
    }

    void updateLight(float[] ct, float[] airCt) {
        if (!myIsAttached) return;
        for (RoomChild child : myChildren) child.updateLight(ct, airCt);
    }
}

/*
 * Groups the rooms of one house part and passes the part's lifecycle down to them. Attach, detach,
 * play and dispose are forwarded to every room. updateLight fills two colour transforms for the
 * house's distance and hands them to the rooms, and updateRoomLights re-evaluates each room's
 * light. Rooms register themselves through addRoom when built, and a room added while the house is
 * attached is attached at once.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.time.Ticker;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * A house of a landscape part: the house clip and its rooms, lit for the house's distance.
 */
public class House {
    /**
     * Set by the part from its own distance and read on every updateLight, so change it before
     * relighting.
     */
    public float distance;
    private final SimpleHousePart myPart;
    private final RoomFactory myRoomFactory;
    private final ArrayList<Room> myRooms = new ArrayList<>();
    /**
     * Identity until the first updateLight and filled in place, so rooms and late children read
     * the same arrays through getCt and getAirCt.
     */
    private final float[] myCt = ColorMath.createIdentity();
    private final float[] myAirCt = ColorMath.createIdentity();
    private boolean myIsAttached = false;
    private boolean myIsPlay = false;

    public House(SimpleHousePart part) {
        myPart = part;
        myRoomFactory = new RoomFactory(this);
    }

    public SimpleHousePart getLandscapePart() {
        return myPart;
    }

    public LandscapeView getLandscapeView() {
        return myPart.getView();
    }

    public DisplayObjectContainer getMc() {
        return (DisplayObjectContainer) myPart.dob;
    }

    public Ticker getTicker() {
        return myPart.stageModel.ticker;
    }

    /**
     * Brightness of the light around the house, 0 (night) to 1.
     */
    public float getLuminance() {
        return myPart.stageModel.light.findAmbientLightLuminance();
    }

    public RoomFactory getRoomFactory() {
        return myRoomFactory;
    }

    void addRoom(Room room) {
        myRooms.add(room);
        if (myIsAttached) room.attach();
    }

    public ArrayList<Room> getRooms() {
        return myRooms;
    }

    public boolean isAttached() {
        return myIsAttached;
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    float[] getCt() {
        return myCt;
    }

    float[] getAirCt() {
        return myAirCt;
    }

    public void attach() {
        myIsAttached = true;
        for (Room room : myRooms) room.attach();
        // The house is relit after the rooms are attached, because Room.updateLight does nothing
        // for a detached room.
        updateLight();
    }

    public void detach() {
        myIsAttached = false;
        for (Room room : myRooms) room.detach();
    }

    public void dispose() {
        // Detaching first lets each room detach its children before they are disposed; the room
        // list is emptied afterwards.
        if (myIsAttached) detach();
        for (Room room : myRooms) room.dispose();
        myRooms.clear();
    }

    public void setPlay(boolean value) {
        // A repeated value is ignored, so rooms only hear real changes.
        if (myIsPlay == value) return;
        myIsPlay = value;
        for (Room room : myRooms) room.setPlay(value);
    }

    /**
     * Takes the colour transforms of the house's distance and relights the rooms.
     */
    public void updateLight() {
        YoStageModel stageModel = myPart.stageModel;
        stageModel.findColorTransform(myCt, distance);
        // The second transform is the "light" variant at the same distance, used for what glows.
        stageModel.findColorTransform(myAirCt, distance, "light");
        for (Room room : myRooms) room.updateLight(myCt, myAirCt);
    }

    public float[] getColorTransform() {
        return myCt;
    }

    public float[] getAirColorTransform() {
        return myAirCt;
    }

    /**
     * Switches the room lights for the current time and light.
     */
    public void updateRoomLights() {
        for (Room room : myRooms) room.light.update();
    }
}

/*
 * Base of room parts such as windows and doors. attach, detach and dispose are hooks that do
 * nothing here beyond setting the disposed flag. setPlay and updateLight are final and reach
 * subclasses through doPlay and doUpdateLight.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.color.ColorMath;

/**
 * A part of a room (a window, a door) bound to the house clip while the house is attached. It is
 * lit with the colour transform of the house's depth (myCt) and, for what glows at night, of the
 * air (myAirCt).
 */
public abstract class RoomChild {
    protected final Room myRoom;
    protected final float[] myCt = ColorMath.createIdentity();
    protected final float[] myAirCt = ColorMath.createIdentity();
    protected boolean myIsPlay = false;
    protected boolean myIsDisposed = false;

    public RoomChild(Room room) {
        myRoom = room;
    }

    public Room getRoom() {
        return myRoom;
    }

    public House getHouse() {
        return myRoom.getHouse();
    }

    public void attach() {
    }

    public void detach() {
    }

    public void dispose() {
        myIsDisposed = true;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public final void setPlay(boolean value) {
        // A repeated value is dropped, so doPlay runs only on a change.
        if (myIsPlay == value) return;
        myIsPlay = value;
        doPlay(value);
    }

    protected void doPlay(boolean play) {
    }

    public final void updateLight(float[] ct, float[] airCt) {
        ColorMath.copy(ct, myCt);
        ColorMath.copy(airCt, myAirCt);
        // Runs after both arrays are stored, so subclasses read the new light from myCt and
        // myAirCt.
        doUpdateLight();
    }

    protected void doUpdateLight() {
    }
}

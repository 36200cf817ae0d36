/*
 * Adds a stop point, a beacon light and a flasher to street vehicles. tick advances the flasher
 * clock only while the beacon is on and repaints on each 500 ms phase change. Then, while the
 * state is 0, it eases the speed toward the target speed (the preferred speed when the target is
 * NaN) and moves the car. stopAtPoi stops the car and fires onPoiStop; doDispose clears the
 * listeners and the beacon.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A car of the town's car streets. While started it drives along its lane at its target speed (its
 * preferred speed when NaN), speeding up and slowing down smoothly. It may have a point of
 * interest where it stops (onPoiStop), and a beacon light with a blinking flasher.
 */
public class Car extends StreetVehicle {
    private static final long FLASHER_PERIOD = 500;

    public final Signal<Event> onPoiStop = new Signal<Event>();
    protected BeaconLight myBeaconLight;
    protected int myFlasherColor = 0xff4e4a;
    private boolean myIsBeaconOn = false;
    private StreetLocation myPoi;
    private long myFlasherTime = 0;

    public Car(StreetLife streetLife, String symbolName) {
        super(streetLife, symbolName, 1f);
    }

    public StreetLocation getPoi() {
        return myPoi;
    }

    /**
     * The place where the car is to stop on its way, or null.
     */
    public void setPoi(StreetLocation value) {
        myPoi = value;
    }

    /**
     * Stops at the point of interest and tells the listeners.
     */
    public void stopAtPoi() {
        stop();
        onPoiStop.dispatch(new Event("poiStop"));
    }

    public boolean isBeaconOn() {
        return myIsBeaconOn;
    }

    public void setBeaconOn(boolean value) {
        if (myIsBeaconOn == value) return;
        myIsBeaconOn = value;
        updateBeaconLight();
    }

    /**
     * Shows the beacon while it is on; the flasher blinks in the flasher colour.
     */
    protected void updateBeaconLight() {
        if (myBeaconLight != null) myBeaconLight.setVisible(myIsBeaconOn);
        DisplayObject flasher = getContainer().getChildByName("flasher");
        if (flasher == null) return;
        // The phase comes from the flasher clock: 0 to 499 ms lit, 500 to 999 ms white, 1000 to
        // 1499 ms lit again; a beacon that is off always shows white.
        boolean lit = myIsBeaconOn && (myFlasherTime / FLASHER_PERIOD) % 2 == 0;
        flasher.setColorLight(lit ? myFlasherColor : 0xffffff);
    }

    @Override
    public void tick(long deltaMs) {
        super.tick(deltaMs);
        // super.tick may dispose the car, so nothing more runs after that.
        if (isDisposed()) return;
        if (myIsBeaconOn) {
            long before = myFlasherTime / FLASHER_PERIOD;
            myFlasherTime += deltaMs;
            if (myBeaconLight != null) myBeaconLight.tick(deltaMs);
            // Repaints only when the 500 ms phase number changes, e.g. going from 480 to 530 ms
            // crosses from phase 0 to phase 1.
            if (myFlasherTime / FLASHER_PERIOD != before) updateBeaconLight();
        }
        // Only state 0 drives; in other states speed and position are left untouched here.
        if (getState() != 0) return;
        float target = getTargetVx();
        tickSpeed(deltaMs, Float.isNaN(target) ? preferredVx : target, preferredAcceleration);
        tickMotion(deltaMs);
    }

    @Override
    protected void doDispose() {
        onPoiStop.removeAll();
        if (myBeaconLight != null) {
            myBeaconLight.dispose();
            myBeaconLight = null;
        }
        super.doDispose();
    }
}

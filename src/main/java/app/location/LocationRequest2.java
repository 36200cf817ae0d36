/*
 * Task whose result is a location, stored through setLocation and read by LocationMonitor once the
 * task finishes.
 */
package app.location;

import android.location.Location;

import rs.lib.mp.task.Task2;

public abstract class LocationRequest2 extends Task2 {
    private Location location;

    public final Location getLocation() {
        return this.location;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }
}

/*
 * Contract for downloaders that fetch location info for a device location, with pending state and
 * cancellation.
 */
package yo.host.geolocation;

import android.location.Location;

public abstract class LocationInfoDownloader {
    public abstract void cancel();

    public abstract boolean isPending();

    public abstract Location getLocation();

    public abstract void download(Location location, boolean autoLocation);
}

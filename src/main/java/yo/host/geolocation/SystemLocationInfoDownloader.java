/*
 * Passes location-info downloads to the host's job controller instead of running them itself:
 * download stores the location and asks for a job at its coordinates, and cancel and
 * cancelDownload forward to the controller.
 */
package yo.host.geolocation;

import android.location.Location;

import yo.host.YoHost;

public class SystemLocationInfoDownloader extends LocationInfoDownloader {
    protected Location location;

    @Override
    public void download(Location androidLocation, boolean autoLocation) {
        if (androidLocation == null) {
            throw new IllegalStateException("androidLocation is null");
        } else if (isPending()) {
            throw new IllegalStateException("BackgroundLocationInfoDownloader is pending");
        } else {
            this.location = androidLocation;
            YoHost.getInstance().getJobController().startLocationInfoDownload(this.location.getLatitude(), this.location.getLongitude(), "blid");
        }
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public boolean isPending() {
        // Pending needs both a pending job and a stored location, so before the first download
        // this reports false even if the controller has a job.
        return YoHost.getInstance().getJobController().isLocationInfoDownloadPending() && this.location != null;
    }

    public void cancelDownload() {
        cancel();
    }

    @Override
    public void cancel() {
        YoHost.getInstance().getJobController().cancelLocationInfoDownload();
    }
}

/*
 * Owns the wallpaper's own location and the moment model built on that location; the constructor
 * creates both together and dispose releases them together.
 */
package yo.wallpaper.model;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class WallpaperModel {
	private MomentModel momentModel;
	private Location location;

	public WallpaperModel() {
		location = new Location(YoHost.getInstance().getModel().getLocationManager(), "wallpaper");
		momentModel = new MomentModel(location, "Wallpaper moment model");
		momentModel.astro.setLiveTracking(true);
	}

	public void dispose() {
		// The moment model is disposed before the location it was built from. Both fields are then
		// nulled, so the getters return null after dispose.
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}

	public Location getLocation() {return location;}

	public MomentModel getMomentModel() {return momentModel;}
}

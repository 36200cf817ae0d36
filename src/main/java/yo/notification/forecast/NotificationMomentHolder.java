/*
 * Owns its own location registered with the host's location manager, a moment model driven by that
 * location, and a moment assigned from the model once it has been applied. Current weather on the
 * location uses presentation-safe expiration ages. dispose releases the model and the location and
 * clears both, so the getters return null afterwards.
 */
package yo.notification.forecast;

import rs.lib.time.Moment;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class NotificationMomentHolder {
    private Moment moment = new Moment();
	private Location location;
	private MomentModel momentModel;

	NotificationMomentHolder() {
		location = new Location(YoHost.getInstance().getModel().getLocationManager(), "notification");
		location.weather.current.presentationSafeExpirationAge = true;
		momentModel = new MomentModel(location, "Notification moment model");
		momentModel.apply();
		moment.assign(momentModel.moment);
	}

	public void dispose() {
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}

	public Location getLocation() {
		return location;
	}
	public MomentModel getMomentModel() {
		return momentModel;
	}
	
	Moment getMoment() {
		return this.moment;
	}
}

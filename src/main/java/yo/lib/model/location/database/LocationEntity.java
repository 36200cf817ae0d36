/*
 * One location row: its id, a pending-save flag, and the info stored as JSON.
 */
package yo.lib.model.location.database;

import yo.lib.model.location.LocationInfo;

public class LocationEntity {
	public String locationId;
	public boolean savePending;
	public LocationInfo locationInfo;


}

/*
 * Builds the PendingIntent for one forecast day cell from day index, mode, location and time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

public interface PendingIntentFactory {
	PendingIntent createPendingIntent(int dayIndex, boolean openDetails, LocationInfo info, long millis);
}

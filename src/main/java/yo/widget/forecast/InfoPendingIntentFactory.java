/*
 * Builds the PendingIntent for a forecast widget's location info area from day, mode, location and
 * time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

public interface InfoPendingIntentFactory {
	PendingIntent createPendingIntent(int dayIndex, boolean openDetails, LocationInfo info, long millis);
}

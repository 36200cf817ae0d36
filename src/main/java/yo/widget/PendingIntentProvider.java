/*
 * Supplies a PendingIntent on demand through a single build() call.
 */
package yo.widget;

import android.app.PendingIntent;

public interface PendingIntentProvider {
	PendingIntent build();
}

/*
 * Builds intents that open the main screen through MainProxyActivity, optionally with the
 * locationId, date and time extras that YoActivityInput reads back.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

public class MainIntents {
	public static Intent createLocationIntent(Context context, String locationId, String date, String time) {
		Intent intent = createMainIntent(context);

		intent.putExtra("locationId", locationId);
		intent.putExtra("date", date);
		intent.putExtra("time", time);
		return intent;
	}

	public static Intent createMainIntent(Context context) {
		Intent intent = new Intent(context, MainProxyActivity.class);

		// Changing these flags changes how an existing task is reused.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return intent;
	}
}

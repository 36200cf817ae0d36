/*
 * Starts from the main intent that MainIntents builds and adds three extras: "requestCode",
 * "unlocked" and "newLocation".
 */
package yo.activity.intents;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainIntents;

/**
 * Intent of the unlock screen, shown on the main screen; the request code tells which part of the
 * app asked for it.
 */
public class ActivityIntents {
	public static Intent createIntent(Context context, int requestCode, boolean unlocked, boolean newLocation) {
		Intent intent = MainIntents.createMainIntent(context);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("unlocked", unlocked);
		intent.putExtra("newLocation", newLocation);
		return intent;
	}
}

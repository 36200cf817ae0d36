/*
 * Saves the current time as a formatted date-time string in the app's SharedPreferences under
 * "psiDisplayTimestamp" or "psiBuyUnlimitedTimestamp", and reads each back by parsing that string
 * into a long.
 */
package yo.host.options;

import android.content.SharedPreferences;

import app.core.SystemContext;

import rs.lib.mp.time.DateUtil;

public class PsiTimestamps {
	public static void recordDisplayTimestamp() {
		SharedPreferences preferences = SystemContext.getInstance().getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("psiDisplayTimestamp", DateUtil.formatDateTime(DateUtil.now()));
		// commit writes synchronously on the calling thread, so the value is persisted by the time
		// the method returns.
		editor.commit();
	}

	public static long getPsiDisplayTimestamp() {
		String dateTimeText = SystemContext.getInstance().getPreferences().getString("psiDisplayTimestamp", null);
		return DateUtil.parseDateTime(dateTimeText);
	}

	public static void recordBuyUnlimitedTimestamp() {
		SharedPreferences.Editor editor = SystemContext.getInstance().getPreferences().edit();
		editor.putString("psiBuyUnlimitedTimestamp", DateUtil.formatDateTime(DateUtil.now()));
		editor.commit();
	}

	public static long getPsiBuyUnlimitedTimestamp() {
		String dateTimeText = SystemContext.getInstance().getPreferences().getString("psiBuyUnlimitedTimestamp", null);
		return DateUtil.parseDateTime(dateTimeText);
	}
}

/*
 * Acts on the intent of a tapped notification. It logs the id extra, then picks one action: an
 * update dialog when the sent version code is newer than the installed one, an open dialog when a
 * landscape extra is present, otherwise a guide or a browser view chosen by the id. Unknown or
 * missing ids do nothing beyond the analytics event.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;

import app.core.DebugLog;
import app.util.DeviceUtils;

import rs.lib.mp.Analytics;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.activity.guide.EggHuntGuide;
import yo.activity.guide.GuideHost;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleGuide;

public class NotificationController {
	private MainFragment host;
	/**
	 * Values of the "id" extra that select a guide or the URL action.
	 */
	private static String photoLandscapeType = "photoLandscape";
	private static String easterEggType = "easterEggHunt";
	private static String saleType = "sale";
	private static String urlType = "url";

	public NotificationController(MainFragment host) {
		this.host = host;
	}

	public void release() {
		this.host = null;
	}

	public void handleNotification(Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String type = intent.getStringExtra("id");
		HashMap<String, String> params = new HashMap();
		params.put("id", type);
		Analytics.logEvent("notifications", params);

		int latestVersionCode = -1;

		int deviceVersionCode;
		try {

			// A missing extra also throws NumberFormatException, since parseInt rejects null, so
			// the code stays -1 and the version check is skipped.
			latestVersionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
		} catch (NumberFormatException e) {
			DebugLog.logThrowable(e);
		}

		boolean updateRequired = false;

		if (latestVersionCode != -1) {
			deviceVersionCode = DeviceUtils.getVersionCode(this.host.getActivity());
			// Example: versionCode "120" on an install with code 118 shows the update dialog and
			// stops; code 120 or higher continues.
			updateRequired = deviceVersionCode < latestVersionCode;
		}

		GuideHost guideHost = this.host.getGuideController();
		if (updateRequired) {
			guideHost.showUpdateDialog(title);
			return;
		}
		// A landscape extra takes priority over the id.
		String landscapeUri = intent.getStringExtra("landscape");
		if (landscapeUri != null) {
			guideHost.showOpenDialog(title, message, landscapeUri);
		}
		else
		{
			if (type == null) {
				return;
			}

			// Each guide is started with immediate set before start.
			if (CoreUtils.areEqual(type, photoLandscapeType)) {
				PhotoLandscapeGuide guide = new PhotoLandscapeGuide(guideHost);
				guide.immediate = true;
				guide.start();
				return;
			}

			if (CoreUtils.areEqual(type, saleType)) {
				SaleGuide guide = new SaleGuide(guideHost);
				guide.immediate = true;
				guide.start();
				return;
			}

			if (CoreUtils.areEqual(type, easterEggType)) {
				EggHuntGuide guide = new EggHuntGuide(guideHost);
				guide.immediate = true;
				guide.start();
				return;
			}

			if (CoreUtils.areEqual(type, urlType)) {
				String url = intent.getStringExtra("url");
				if (url == null)
					return;
				Activity activity = this.host.getActivity();

				Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
				// When no app handles the URL a localized error toast is shown; any other launch
				// error is only logged.
				try {
					activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					DebugLog.logThrowable(e);
				}
				return;
			}
		}
	}
}

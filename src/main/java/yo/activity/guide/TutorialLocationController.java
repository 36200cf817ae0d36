/*
 * Asks for background location permission as a tutorial step on API 29+, when geolocation is
 * enabled and a widget or wallpaper is installed. isLocationTutorialNeeded() also respects the
 * guide's show flag and waits two days after the last prompt. onStart() sets up a
 * LocationPermissionHelper with a message naming the widget or wallpaper, subscribes once to its
 * result, requests the permission and stamps the time. The result stores the helper's remember
 * choice as the show flag, then finishes the step unless it was stopped meanwhile.
 */
package yo.activity.guide;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;

import yo.host.LocationPermissionHelper;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;

public class TutorialLocationController extends TutorialStepController {

	public TutorialLocationController(GuideHost host) {
		super(host);
	}

	private LocationPermissionHelper permissionHelper;
	private Listener resultListener = new Listener() {
		@Override
		public void onEvent(Object o) {
			// rememberChoice becomes the show flag; a false show flag makes
			// isLocationTutorialNeeded() return false from then on.
			GeneralOptions.backgroundLocationGuide.setShow(permissionHelper.rememberChoice);
			permissionHelper = null;
			if (TutorialLocationController.this.stopped) return;
			finish();
		}
	};
	@Override
	protected void onStop() {
		super.onStop();
		if (stopped) {
			// A request still pending when the step is stopped is reset and released.
			if (permissionHelper != null) {
				permissionHelper.reset();
				permissionHelper = null;
			}
		}
	}

	@Override
	protected void onStart() {
		permissionHelper = new LocationPermissionHelper(getActivityController().getPermissionRequester(), 2);

		YoHost host = YoHost.getInstance();
		boolean hasWidget = host.getWidgetUpdater().getWidgetInfo() != null;
		boolean hasWallpaper = host.isWallpaperInstalled();
		String details;
		// The widget message takes precedence over wallpaper. With neither installed onStart
		// throws, since the static check requires one of them.
		if (hasWidget) {
			details = LocaleManager.getString("YoWindow widgets are not able to display your current location.");
		} else if (hasWallpaper) {
			details = LocaleManager.getString("YoWindow Wallpaper is not able to display your current location.");
		} else {
			throw new IllegalStateException("no wallpaper or widgets found");
		}
		permissionHelper.setMessage(details);
		permissionHelper.setRemindCheckboxVisible(true);
		permissionHelper.resultSignal.addOnce(resultListener);
		permissionHelper.requestBackgroundLocation();
		long now = DateUtil.now();
		GeneralOptions.backgroundLocationGuide.setTimestamp(now);
	}

	public static boolean isLocationTutorialNeeded(Activity activity) {
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt < 29) return false;

		int result = ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION");
		// Granted permission clears the timestamp, so a later revocation is prompted without
		// delay.
		if (result == PackageManager.PERMISSION_GRANTED) {
			GeneralOptions.backgroundLocationGuide.setTimestamp(0);
			return false;
		}

		if (!GeneralOptions.backgroundLocationGuide.isShow()) return false;

		long now = DateUtil.now();
		long time = GeneralOptions.backgroundLocationGuide.getTimestamp();
		// 2*24*60*60*1000 = 172,800,000 ms, which is within int range. A prompt 30 hours ago
		// (108,000,000 ms) still suppresses the step.
		if (!DateUtil.isZero(time) && now - time < 2 * 24 * 60 * 60 * 1000) {
			return false;
		}

		YoHost host = YoHost.getInstance();
		boolean hasWidget = host.getWidgetUpdater().getWidgetInfo() != null;
		boolean hasWallpaper = host.isWallpaperInstalled();
		boolean geoLocation = host.getModel().getLocationManager().isGeoLocationEnabled();

		return geoLocation && (hasWallpaper || hasWidget);
	}
}

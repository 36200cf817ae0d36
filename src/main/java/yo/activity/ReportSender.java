/*
 * Builds a one-line diagnostic summary of the running app and sends it as the subject of a support
 * email. buildDeviceInfo reads the version, edition, device, current location, weather providers,
 * landscape and optional geo coordinates, and joins them into space-separated tokens.
 * sendBugReport pairs that subject with a short localized prompt. sendDetailedReport pairs it with
 * display metrics, the captured log tail, the location collection and the pretty-printed options
 * JSON. Both open an email chooser and show a toast when no app can take the intent.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import app.server.config.ServerConfig;
import app.main.AppController;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.jsonload.JsonUtil;
import app.util.DeviceUtils;

import rs.lib.core.LogBuffer;
import rs.lib.core.DisplayDensity;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.net.InternetAccessState;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.TimeFormat;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.RandomLocationController;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationOptions;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;

public class ReportSender {
	private final MainFragment fragment;

	public ReportSender(MainFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Tokens are appended in a fixed order, each preceded by a space, so later tokens appear only
	 * when their condition holds and the rest keep their relative positions.
	 */
	private String buildDeviceInfo(String label) {
		String version;

		// If the package lookup fails, the version token becomes "?" so the subject is still
		// produced.
		try {
			version = fragment.getActivity().getPackageManager().getPackageInfo(fragment.getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logThrowable(e);
			version = "?";
		}
		// The main id drives the provider and landscape lookups further down, while the resolved
		// id selects the LocationInfo whose title and station go into the subject.
		Location location = getHostModel().getModel().getLocation();
		String id = location.getMainId();
		String resolvedId = location.getMainResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		String title = info.formatTitleWithSubtitle();

		SubscriptionStatus subscription = YoHost.getInstance().getModel().getSubscription();
		YoHost.getInstance().getModel();

		// The edition letters follow the version directly. For example, versionName "2.0" on a
		// free build with an active store subscription gives "2.0fs", and a paid build without one
		// gives "2.0u".
		String edition = "u";

		if (HostConfig.isFree()) {
			edition = "f";
		}
		if (subscription.isPlayStoreUser() && subscription.isActive()) {
			edition += "s";
		}
		label = LocaleManager.getString("YoWindow Report") + " " + version + edition + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + resolvedId + " " + title;
		if (info.isAutoDetected()) {
			label = label + " " + "auto";
		}

		if (StoreSettings.store == HostConfig.StoreType.HUAWEI) {
			label = label + " " + "hms";
		}
		// Each flag below adds a short marker only when its condition is true, so an absent marker
		// means the condition was false.
		if (InternetAccessState.isInternetAccessLocked()) {
			label = label + " " + "ilocked";
		}

		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		// A provider token is added only when the forecast provider is the "foreca" id and the
		// current provider is one of the two matching ids; any other pairing adds nothing.
		String currentProviderId = locationManager.findProviderId(id, "current");
		String providerId = locationManager.findProviderId(id, "forecast");
		String str = "";
		if ("foreca".equals(providerId)) {
			if ("foreca".equals(currentProviderId)) {
				str += " " + "foreca";
			} else if ("foreca-nowcasting".equals(currentProviderId)) {
				str += " " + "foreca-nowcasting";
			}
		}

		if (str != null) {
			label += str;
		}

		if (info.getStationInfo() != null) {
			label += " " + "station" + "=" + info.getStationInfo().getId();
		}

		// The configured server host is always included, so reports from different server setups
		// can be told apart.
		label += " " + ServerConfig.requireInstance().getHost();

		if (DeviceUtils.isInstalledOnExternalStorage(getActivity())) {
			label += " " + "SD";
		}
		// "!t" appears when notifications are off or their temperature display is off.
		if (!NotificationOptions.isEnable() || !NotificationOptions.isTemperatureEnabled()) {
			label += " !t";
		}
		label += " n=" + GeneralOptions.getLaunchCount();
		// The landscape id is resolved for the main location id, and then resolveRandomId maps it
		// to the concrete landscape shown, which matters when the id is "#random".
		RandomLocationController shortcutManager = YoHost.getInstance().getShortcutManager();
		String landscapeId = shortcutManager.resolveLandscapeId(id);
		String url = shortcutManager.resolveRandomId(landscapeId);

		String landscapeTag;
		LandscapeInfo landscapeInfo;
		// The default village landscape adds no token. "#random" gives "#random/" plus the short
		// id of the picked landscape, a server landscape URL gives "#" plus its short id, and
		// anything else gives its manifest name, or "picture landscape" when no info or manifest
		// is found.
		if (!CoreUtils.areEqual(landscapeId, "com.yowindow.village")) {
			if ("#random".equals(landscapeId)) {
				landscapeTag = "#random/" + LandscapeServer.getShortId(url);
			} else if (LandscapeServer.isLandscapeUrl(url)) {
				landscapeTag = "#" + LandscapeServer.getShortId(url);
			} else {
				landscapeInfo = LandscapeInfoCollection.geti().get(url);
				if (landscapeInfo == null || landscapeInfo.getManifest() == null) {
					landscapeTag = "picture landscape";
				} else {
					landscapeTag = landscapeInfo.getManifest().getName();
				}
			}
			label += " " + landscapeTag;
		}
		if (locationManager.isGeoLocationEnabled()) {
			GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
			// Locale.US forces a '.' decimal separator and four decimals, so 55.75583 becomes
			// "55.7558" whatever the device locale is.
			label += " " + String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(geoLocationInfo.getLatitude())});
			label += "," + String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(geoLocationInfo.getLongitude())});
		}
		return label;
	}

	private Activity getActivity() {
		return fragment.getActivity();
	}

	private AppController getHostModel() {
		return fragment.getViewController();
	}


	/**
	 * The body is only the localized prompt. A line saying support answers in English and Russian
	 * is added when the system language is neither "en" nor "ru".
	 */
	public void sendBugReport() {
		String subject = buildDeviceInfo("YoWindow Report");
		String postscriptum = LocaleManager.getString("YoWindow Weather") + "\n" +
				LocaleManager.getString("What exactly went wrong?") + " " +
				LocaleManager.getString("We need a maximum of details.") + "\n";
		String languageCode = LocaleManager.getLanguageCode(LocaleManager.getSystemLocale());

		if (!CoreUtils.areEqual(languageCode, "en") && !CoreUtils.areEqual(languageCode, "ru")) {
			postscriptum += "We speak English and Russian.\n";
		}

		postscriptum += "\n";

		// The mailto: data limits the chooser to apps that handle that scheme.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, postscriptum);

		// The chooser throws ActivityNotFoundException when nothing can handle the intent; that
		// case becomes a short toast instead of a crash.
		try {
			fragment.startActivity(Intent.createChooser(intent, LocaleManager.getString("Send mail") + "..."));
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public void sendDetailedReport() {
		String locationId = getHostModel().getModel().getLocation().getMainResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String subject = buildDeviceInfo("Android detailed report");
		Calendar localeCalendar = Calendar.getInstance(Locale.getDefault());
		@SuppressWarnings("unused")
		int offset = localeCalendar.get(Calendar.DST_OFFSET);
		TimeFormat clock = SystemContext.getInstance().getClock();
		long time = DateUtil.now();
		DateUtil.applyGmtOffset(time, info.getTimeZone());
		String utcOffsetMinutes = ((int) (Math.floor(time / 60000) % 60)) + "";
		// Masking keeps only the screen-size bits of screenLayout, so the value is one of the
		// SCREENLAYOUT_SIZE_* constants.
		int screenLayoutSize = fragment.getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The store, server URL and display metrics come first, followed by the optional log, the
		// location dump and finally the options JSON.
		String str = "\nstore=" + StoreSettings.store +
				"\nserverUrl=" + ServerConfig.requireInstance().getServerUrl() + "\n" + "\n" +
				"density=" + DisplayInfo.densityScale +
				", screenLayoutSize=" + screenLayoutSize +
				", dpi=" + DisplayInfo.originalDpi +
				", dpiId=" + DisplayDensity.instance.getDensityNames()[DisplayInfo.uiDpiId] +
				", screen: " + DisplayInfo.getDisplayWidth() + "x" + DisplayInfo.getDisplayHeight() + "\n" + "\n" + "\n";
		// The log is attached only while LogBuffer is capturing. Longer logs keep just their last
		// 100000 characters behind a "[cut]" marker: a 250000-character log gives startIndex
		// 150000 and keeps characters 150000 to 250000.
		if (LogBuffer.capturing) {
			String logText = LogBuffer.existing;
			if (logText.length() > 100000) {
				int startIndex = Math.max(0, logText.length() - 100000);
				logText = "[cut]" + logText.substring(startIndex, startIndex + 100000);
			}
			str += "\nlog...\n" + logText;
		}
		str += "Locations...\n" + LocationInfoCollection.geti().toString();
		String jsonStr = JsonUtil.toPrettyString(Options.getRead().getJson());
		String mailText = str + jsonStr;
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@vendor.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, mailText);

		try {
			fragment.startActivity(Intent.createChooser(intent, "Send mail..."));
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both feedback entry points end in the same bug-report email.
	 */
	public void showFeedback() {
		sendBugReport();
	}

	public void showRateLater() {
		showFeedback();
	}
}

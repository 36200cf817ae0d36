/*
 * Parses a launch intent into a target location, date, time and a file or content URI to open, and
 * flags whether the launch is plain. A locationId extra takes priority; otherwise a VIEW intent's
 * data is tried as JSON and then as a weather URL. Non-JSON data that is not a web or image URL
 * may become dataUri.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.regex.Pattern;

import app.core.DebugLog;
import app.core.SystemContext;
import app.jsonload.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Analytics;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.ui.landscape.cardimage.FileInfoReader;

public class YoActivityInput {
	private static final Pattern WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);
	private Context context;
	public String locationId;
	public long localDay;
	public long time;
	public Uri dataUri;
	/**
	 * True only for a MAIN or action-less intent whose location is absent or home, with no date,
	 * time, URI or origin extra.
	 */
	public boolean isPlainLaunch;

	public YoActivityInput() {
		this.context = SystemContext.getInstance().getContext();
	}

	public void parseIntent(Intent intent) throws YoActivityInputException {
		String action = intent.getAction();
		String dataString = intent.getDataString();
		this.locationId = intent.getStringExtra("locationId");
		// Data equal to "error" is skipped just like absent data.
		if (("android.intent.action.VIEW".equals(action)) && (dataString != null) && (!CoreUtils.areEqual(dataString, "error"))) {
			JSONObject json = null;
			if (this.locationId == null) {
				try {
					json = new JSONObject(dataString);
					this.locationId = JsonUtil.getString(json, "geoname_id");
				} catch (JSONException e) {
					json = null;
				}
				if ((this.locationId == null) && (dataString.indexOf("http://") != -1)) {
					Uri dataUri = Uri.parse(dataString);
					if (WEATHER_URL_PATTERN.matcher(dataString).matches()) {
						this.locationId = dataUri.getQueryParameter("location_id");
					}
				}
			}
			// json stays null when the data is not JSON or when a locationId extra was given, so
			// URI handling also runs in those cases.
			if (json == null) {
				if ((dataString != null) && ((dataString.indexOf("http://") == 0) || (dataString.indexOf("https://") == 0) || (FileUtil.isImageUrl(dataString)))) {
					dataString = null;
				}
				if (dataString != null) {
					DebugLog.logDebugFormat("YoActivityInput", "parse: view %s", new Object[]{dataString});

					Uri uri = intent.getData();
					String scheme = uri.getScheme();

					if ((scheme != null) && (scheme.startsWith("file"))) {
						this.dataUri = uri;
					}

					// Content URIs are kept only when the reader marks them as an image or
					// landscape; unreadable ones clear dataUri and throw.
					if ((scheme != null) && (scheme.startsWith("content"))) {
						FileInfoReader.FileInfo info = FileInfoReader.FileInfo.read(this.context, uri);
						if (info == null) {
							this.dataUri = null;
							throw new YoActivityInputException("Can not open uri");
						}
						if ((info.isImage) || (info.isLandscape)) {
							this.dataUri = uri;
						}
					}
				}
			}
		}
		if ((intent.hasCategory("rain_notification")) || (intent.hasCategory("temperature_leap_notification"))) {
			if (intent.hasCategory("rain_notification")) {
				Analytics.logEvent("morning_rain_notification_app_opened", (Map)null);
			}
			if (intent.hasCategory("temperature_leap_notification")) {
				Analytics.logEvent("temperature_leap_notification_app_opened", (Map)null);
			}
			if (this.locationId != null) {
				String id = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
				// For notification opens, the home location's resolved id is mapped back to
				// "#home".
				if (this.locationId.equals(id)) this.locationId = "#home";
			}
		}
		this.localDay = DateUtil.parseDate(intent.getStringExtra("date"));
		this.time = DateUtil.parseDateTime(intent.getStringExtra("time"));
		this.isPlainLaunch = ((action == null) || ("android.intent.action.MAIN".equals(action))) && (((this.locationId == null) || ("#home".equals(this.locationId))) && (DateUtil.isZero(this.time)) && (DateUtil.isZero(this.localDay)) && (this.dataUri == null) && (intent.getStringExtra("origin") == null));
	}
}

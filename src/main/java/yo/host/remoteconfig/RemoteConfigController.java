/*
 * Schedules and tracks remote config downloads and exposes typed config lookups over an
 * AssetSource. fetchConfig builds a fetch task and hooks its start and finish. The start stamps
 * the attempt time in shared preferences. The finish stamps the download time, activates the
 * values and dispatches remoteConfigSignal on success, then reschedules through the timer created
 * by start(). Attempt timestamps drive both shouldFetch and the timer delay.
 */
package yo.host.remoteconfig;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;

import app.core.AssetSource;
import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.util.DeviceUtils;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;

import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.options.GeneralOptions;

public class RemoteConfigController {
	/**
	 * One hour in milliseconds; this is the minimum spacing between fetch attempts.
	 */
	static long downloadInterval = 60 * 60 * 1000;
	//5 minutes shorter than downloadInterval
	public static long defaultCacheExpiration = Math.max(0, (downloadInterval - 5 * 60 * 1000) / 1000);
	public static boolean fastRetry = false;
	public Signal remoteConfigSignal = new Signal();
	/**
	 * Alias of the same Signal object, so listeners on either name receive the same dispatch.
	 */
	public Signal onChange = remoteConfigSignal;
	public AssetSource configProvider;
	private Timer timer;
	/**
	 * Set when a fetch task starts and cleared when it finishes.
	 */
	private Task2 pendingDownload = null;

	private Listener<Event> tickListener = event -> {
		tickDownload();
	};

	public RemoteConfigController(AssetSource configProvider) {
		this.configProvider = configProvider;
	}


	/**
	 * Timestamps are stored as formatted strings in shared preferences and parsed back with
	 * DateUtil.
	 */
	static long getLastAttemptTime() {
		SharedPreferences prefs = SystemContext.getInstance().getPreferences();
		String dataTime = prefs.getString("remoteConfigDownloadAttemptTimestamp", null);
		return DateUtil.parseDateTime(dataTime);
	}

	static long getLastDownloadTime() {
		SharedPreferences prefs = SystemContext.getInstance().getPreferences();
		String dataTime = prefs.getString("remoteConfigDownloadTimestamp", null);
		return DateUtil.parseDateTime(dataTime);
	}

	public static void resetLastAttempt() {
		setLastAttemptTime(0);
	}

	/**
	 * The delay is measured from the last attempt. If it was 40 minutes ago, the delay is 20
	 * minutes. When overdue, it becomes 60 seconds. fastRetry forces 30 seconds, and the negative
	 * check runs after it.
	 */
	private void scheduleNextDownloadTick() {
		long now = DateUtil.now();
		long lastAttemptTime = getLastAttemptTime();
		long delay;
		if (lastAttemptTime != 0) {
			delay = lastAttemptTime + downloadInterval - now;
		} else {
			DebugLog.log("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null");
			delay = downloadInterval;
		}
		if (fastRetry) {
			delay = 30000;
		}
		if (delay < 0) {
			delay = 60000;
		}
		timer.setDelay(delay);
		timer.reset();
		timer.start();
	}

	private void startDownload() {
		fetchConfig().start();
	}

	private void tickDownload() {
		DebugLog.logInfo("RemoteConfigController.tickDownload()");
		if (pendingDownload != null) {
			ErrorLogger.logException(new IllegalStateException("myPendingDownloadTask is not null"));
		}
		startDownload();
	}

	public static boolean hasLastDownload() {
		return !DateUtil.isZero(getLastDownloadTime());
	}

	public void onDownloadFinished(Task2 task) {
		pendingDownload = null;
		if (task.isSuccess()) {
			onDownloadSuccess();
		}
		// The timer exists only after start(), so fetches that finish before then do not
		// reschedule.
		if (timer != null) scheduleNextDownloadTick();
	}


	/**
	 * The attempt time is stamped at start, not at finish, so spacing counts from attempt starts.
	 * A gap under 50 minutes is logged with its age in minutes, for example 30.0.
	 */
	void onDownloadStarted(Task2 task) {
		long now = DateUtil.now();
		long lastAttempt = getLastAttemptTime();
		if (lastAttempt != 0) {
			long elapsed = now - lastAttempt;
			//less than 50 min should never happen, except debug mode
			if (elapsed < 50 * 60 * 1000 && !fastRetry && !Debug2.isDebug) {
				ErrorLogger.setFloatKey("lastFetchAge", elapsed / 60000f);
				ErrorLogger.logException(new RuntimeException("Remote config is fetched too much frequently"));
			}
		}
		setLastAttemptTime(now);
		pendingDownload = task;
	}


	public long getDiscountPercent() {
		String key;
		// Subscription billing reads a separate discount key.
		if (YoHost.getInstance().getModel().getBillingModel().isSubscription()) {
			key = "subscription_discount_percent";
		} else {
			key = "discount_percent";
		}
		return getConfigLong(key);
	}

	public String getDiscountSaleName() {
		if (!hasDiscount()) return null;
		Date date = new Date();
		// getMonth is zero-based and getYear counts from 1900, so a March date gives
		// "discountSale_2/" followed by the four-digit year.
		return "discountSale_" + date.getMonth() + "/" + (date.getYear() + 1900);
	}

	public float getMedMaskPercent() {
		// converts percent to float in range 0..1
		return Math.min(1, Math.max(0, (getConfigLong("med_mask_percent") / 100f)));
	}

	public boolean isInternetAccessLocked() {
		int currentVersionCode = DeviceUtils.getVersionCode(YoHost.getInstance().getContext());
		long forbiddenBeforeVersionCode = configProvider.getLength("internet_access_lock_before_version_code");
		// Locked by the boolean flag alone, or when this build's version code is below the
		// configured minimum.
		return configProvider.exists("internet_access_lock") || currentVersionCode < forbiddenBeforeVersionCode;
	}

	public boolean isAggressiveBackgroundDownloadForbidden() {
		long forbiddenSinceAndroidApi = configProvider.getLength("aggressive_background_download_forbidden_since_android_api");
		int apiLevel = Build.VERSION.SDK_INT;
		// True when the device API level is at or above the configured one; an unset value gives 0,
		// so it is never forbidden.
		return forbiddenSinceAndroidApi != 0 && apiLevel >= forbiddenSinceAndroidApi;
	}

	public boolean hasDiscount() {
		return getDiscountPercent() != 0;
	}


	public boolean shouldFetch() {
		long now = DateUtil.now();
		long lastFetchTime = getLastAttemptTime();
		// True when no attempt is recorded, when the last attempt is over an hour old, or when
		// fastRetry is set.
		return lastFetchTime == 0 || now - lastFetchTime > downloadInterval || fastRetry;
	}


	public boolean isMandatoryUpdate() {
		long versionCode = DeviceUtils.getVersionCode(SystemContext.getInstance().getContext());
		// An unset key reads as 0, which no Android version code is below, so no update is forced.
		return versionCode < getConfigLong("mandatory_version_code");
	}

	public boolean isReleaseUpdateAvailable() {
		long versionCode = DeviceUtils.getVersionCode(SystemContext.getInstance().getContext());
		return versionCode < getConfigLong("release_version_code");
	}

	public void start() {
		DebugLog.logInfo("RemoteConfigController.start()");
		// The timer is created before the first fetch so that finishing that fetch can schedule
		// the next tick.
		timer = new Timer(downloadInterval, 1);
		timer.getOnTick().add(tickListener);

		if (shouldFetch()) {
			// A running fetch will reschedule when it finishes, because the timer now exists.
			if (pendingDownload != null) return;
			startDownload();
		} else {
			scheduleNextDownloadTick();
		}
	}

	public boolean shouldShowPostSplashInterstitial() {
		boolean result = getConfigBoolean("post_splash_interstitial");
		long launchCount = GeneralOptions.getLaunchCount();
		long requiredLaunchCount = getConfigLong("psi_minimal_launch_count");
		// Both the flag and the launch count threshold must pass.
		return result && launchCount >= requiredLaunchCount;
	}

	public String getConfigString(String key) {
		String result =  configProvider.readText(key);
		// On the Huawei store, the monthly SKU name is swapped for its fixed variant.
		if("month_sku".equals(key) && "unlimited_monthly".equals(result) && StoreSettings.store == HostConfig.StoreType.HUAWEI){
			return "unlimited_monthly_fixed";
		}
		return result;
	}

	/**
	 * Checks locationName against limit_background_weather from the remote config.
	 * If the value is "all" then ignores locationName
	 *
	 * @param locationName pass null to not checking for locationName
	 */
	public boolean isBackgroundWeatherAllowed(String locationName) {
		String rule = getConfigString("limit_background_weather");
		if (rule == null) return false;
		if ("all".equals(rule)) return true;
		if (locationName == null) return false;
		// Names are separated by "|" and match as substrings. With the rule "Moscow|Paris", the
		// name "Paris, France" is allowed.
		String[] arr = rule.split("\\|");
		for (String name : arr) {
			if (locationName.contains(name)) return true;
		}
		return false;
	}

	public boolean getConfigBoolean(String key) {
		// exists reads the boolean value of the key from the provider.
		return configProvider.exists(key);
	}

	static void setLastAttemptTime(long timestamp) {
		SharedPreferences prefs = SystemContext.getInstance().getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("remoteConfigDownloadAttemptTimestamp", DateUtil.formatDateTime(timestamp));
		// commit writes synchronously, so the timestamp is stored before the caller continues.
		editor.commit();
	}

	public void onDownloadSuccess() {
		DebugLog.logInfo("Remote config download success");
		// The time is stamped and values are activated before dispatch, so listeners read the new
		// config.
		setLastDownloadTime(DateUtil.now());
		configProvider.clearCache();
		remoteConfigSignal.dispatch(null);
	}

	public Task2 fetchConfig() {
		long cacheExpiration = RemoteConfigController.defaultCacheExpiration;
		if (fastRetry) {
			// With fastRetry the cache is bypassed, so every fetch goes to the server.
			cacheExpiration = 0;
		}
		DebugLog.logInfo("cacheExpiration=" + cacheExpiration);
		Task2 task = configProvider.getBitmapById(cacheExpiration);

		// Listeners are attached once before the task is returned; the caller is responsible for
		// starting it.
		task.onStartSignal.addOnce(new Listener<Event>() {

			@Override
			public void onEvent(Event event) {
				onDownloadStarted(task);
			}
		});
		task.onFinishSignal.addOnce(new Listener<Event>() {

			@Override
			public void onEvent(Event event) {
				onDownloadFinished(task);
			}
		});
		return task;
	}

	public long getConfigLong(String key) {
		return configProvider.getLength(key);
	}

	static void setLastDownloadTime(long timestamp) {
		SharedPreferences prefs = SystemContext.getInstance().getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("remoteConfigDownloadTimestamp", DateUtil.formatDateTime(timestamp));
		editor.commit();
	}

	/**
	 * The methods below delegate to the typed lookups above under other names.
	 */
	public boolean getBoolean(String key) {
		return getConfigBoolean(key);
	}

	public boolean getOption(String key) {
		return getConfigBoolean(key);
	}

	public long getLong(String key) {
		return getConfigLong(key);
	}

	public boolean isForceUpdate() {
		return isMandatoryUpdate();
	}

	public boolean isNewReleaseAvailable() {
		return isReleaseUpdateAvailable();
	}

	public boolean isPsiEnabled() {
		return getConfigBoolean("post_splash_interstitial");
	}

	public long getSalePercent() {
		return getDiscountPercent();
	}

	/**
	 * True when the provider is named in the limit_background_weather rule ("all" limits every
	 * provider).
	 */
	public boolean isLimitedProvider(String providerId) {
		return isBackgroundWeatherAllowed(providerId);
	}
}

/*
 * Decides once a day, in the morning, whether to warn about rain at the fixed home location, and
 * posts a custom notification when it does. start() subscribes to option and location changes, and
 * updateControllerState then registers a screen-on receiver and sets a daily alarm; either trigger
 * reaches requestRainCheck, which checks the home, the once-per-day rule, quiet hours and the
 * running flag before enqueuing a unique WorkManager chain of WeatherUpdateWorker followed by
 * NotificationWorker. checkForRain merges current weather with today's forecast intervals into a
 * RainForecastResult, posts the notification, arranges its removal at local noon and stores the
 * check time that drives the next schedule. Forecast or home changes withdraw the notification
 * once rain is no longer found, and the weather Location is created and read on the main thread.
 */
package yo.notification.rain;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.events.Signal;
import app.events.ValueEvent;
import app.util.AlarmHelper;
import app.util.NotificationChannelHelper;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.Analytics;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;
import rs.lib.util.StringUtils;

import yo.activity.MainIntents;
import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationOptions;
import yo.host.options.theme.ColorTheme;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.widget.remote.RemoteViewsHelper;

public class RainNotificationController {
    private final Context context;

    private LocationManager locationManager;
    private Location location;

    /**
     * Set by start(); each public entry that schedules or requests a check returns early while it
     * is false, and startTestCheck throws.
     */
    private boolean started;
    /**
     * Set from outside through setCheckRunning; requestRainCheck refuses to enqueue new work while
     * it is true.
     */
    private boolean checkRunning;
    /**
     * Also serves as the marker in updateControllerState: non-null means the enabled branch has
     * already run, so a second options event neither re-registers the receiver nor reschedules.
     */
    private BroadcastReceiver screenReceiver;

    /**
     * Fires on any option change; updateControllerState tolerates repeats because it checks
     * screenReceiver first.
     */
    private Listener optionsListener = event -> updateControllerState();

    /**
     * Fixed home id captured in start(); homeListener treats null as "no fixed home yet" and
     * schedules the first alarm when one appears.
     */
    private String homeId;

    /**
     * True during a debug test check: it forces needsRainCheck to true, lifts quiet hours, makes
     * forecastListener ignore events and shows find errors as toasts.
     */
    private boolean testing = false;

    public boolean isTesting() {
        return this.testing;
    }

    private boolean paused = false;
    private Handler handler;

    /**
     * Only looks up the location manager and handler; the weather Location is built later, on
     * first use in getLocation.
     */
    public RainNotificationController(Context context) {
        YoHost.getInstance().getAppSettings();
        locationManager = YoHost.getInstance().getModel().getLocationManager();
        new Signal<>();
        handler = SystemContext.getInstance().getHandler();
        this.context = context;
    }

    /**
     * Safe to call repeatedly; clearing the field lets updateControllerState register a new
     * receiver when the option is turned on again.
     */
    private void unregisterScreenReceiver() {
        if (this.screenReceiver == null) return;
        this.context.unregisterReceiver(this.screenReceiver);
        this.screenReceiver = null;
    }

    /**
     * Disabled: the notification is always withdrawn, but the alarm, the pending work and the
     * receiver are torn down only if the receiver is still registered. Enabled: returns at once if
     * already active; otherwise it schedules an alarm when there is a fixed home, then listens for
     * screen-on.
     */
    private void updateControllerState() {
        boolean isEnabled = NotificationOptions.isRainEnabled();
        DebugLog.logDebugFormat("RainNotificationController", "updateControllerState: enabled=%b", isEnabled);

        if (!isEnabled) {
            this.cancelNotification();
            if (this.screenReceiver == null) return;
            this.cancelAlarm();
            WeatherUpdateWorker.cancelWork(context);
            this.unregisterScreenReceiver();
        } else {
            if (this.screenReceiver != null) return;
            // Without a fixed home no alarm is set here; homeListener sets it once a fixed home
            // appears.
            if (this.hasFixedHome()) this.scheduleAutomaticCheckIfEnabled();
            this.registerScreenReceiver();
        }
    }

    /**
     * Removal goes through a broadcast to CancelNotificationReceiver, the same receiver that the
     * noon alarm from scheduleNotificationCancel targets.
     */
    private void cancelNotification() {
        DebugLog.logDebugFormatIfEnabled("RainNotificationController", "cancelNotification");
        Intent sendIntent = new Intent(context, CancelNotificationReceiver.class);
        sendIntent.setAction("cancel");
        context.sendBroadcast(sendIntent);
    }

    /**
     * Rebuilds the PendingIntent with the same component, package and request code 40 that
     * scheduleAutomaticCheck used, so AlarmManager matches and drops that alarm.
     */
    private void cancelAlarm() {
        PendingIntent alarmIntent = createCheckAlarmIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Stores the wall-clock GMT of this check; needsRainCheck compares it by local day, so the
     * alarm scheduled next falls on the following day.
     */
    private void finishRainCheck() {
        DebugLog.logDebugFormatIfEnabled("RainNotificationController", "doAfterRainCheckFinished");

        GeneralOptions.setOptionLong("last_rain_check_gmt", System.currentTimeMillis());
        this.scheduleAutomaticCheckIfEnabled();
    }

    /**
     * Starts from current weather and, if the forecast is not loaded, returns that alone without
     * an error. Otherwise current rain replaces the forecast entry of its type when either
     * probability is unknown or the forecast is less likely: current 0.6 against forecast 0.4
     * replaces it, while against forecast 0.8 the forecast entry and main weather are kept.
     */
    private RainForecastResult findRain() {
        RainForecastResult result = currentRainResult();
        if (!this.getLocation().weather.forecast.have()) return result;

        RainForecastResult todayResult = forecastRainResult();

        // current rain replaces the forecast of its type unless the forecast is more probable
        if (result.getMainWeather() != null) {
            int i = RainForecastResult.getTypeIndex(result.getMainWeather());
            MomentWeather forecastWeather = todayResult.weathers[i];
            float currentProb = result.getMainWeather().sky.precipitation.probability;
            float forecastProb = forecastWeather == null ? Float.NaN : forecastWeather.sky.precipitation.probability;
            if (Float.isNaN(currentProb) || Float.isNaN(forecastProb) || forecastProb < currentProb) {
                todayResult.setMainWeather(result.getMainWeather());
                todayResult.weathers[i] = result.getMainWeather();
            }

            // When no forecast interval filled the first time slot, fillCurrentTime fills it, so
            // current rain still has a time.
            if (todayResult.times[0] == 0L) {
                todayResult.fillCurrentTime();
            }
        }

        // The error is raised only when no rain was found; checkForRain shows it as a toast during
        // tests.
        if (todayResult.getMainWeather() == null) {
            todayResult.error = new RsError("error", "rain not found");
        }

        return todayResult;
    }

    /**
     * Main weather is set only when current weather is present and shows rain, hail or a
     * thunderstorm; otherwise the result stays empty.
     */
    private RainForecastResult currentRainResult() {
        RainForecastResult result = new RainForecastResult();
        MomentWeather weather = this.getLocation().weather.current.weather;
        Precipitation precipitation = weather.sky.precipitation;
        if (weather.have) {
            if (precipitation.isRain() || precipitation.isHail() || weather.sky.thunderstorm.have()) {
                result.setMainWeather(weather);
            }
        }
        return result;
    }

    /**
     * Scans intervals from the one containing now up to, but not including, the one containing
     * 23.99 hours (about 23:59) local time at home. An interval counts if its type index is not -1
     * and its probability is unknown or at least 0.2, e.g. 0.15 is skipped and 0.2 kept; it
     * competes in its type bucket and in bucket 0, which thus collects the best candidate of every
     * type.
     */
    private RainForecastResult forecastRainResult() {
        RainForecastResult result = new RainForecastResult();
        ForecastWeather forecastWeather = this.getLocation().weather.forecast;
        List<WeatherInterval> forecastIntervals = forecastWeather.getForecastIntervals();

        long now = DateUtil.getCurrentGmt();
        float timeZone = this.getHomeLocationInfo().getTimeZone();
        int startIndex = forecastWeather.findForecastPointIndexForGmt(now);
        // A missing start point falls back to the first interval.
        if (startIndex == -1) startIndex = 0;

        long midnight = DateUtil.setHours(this.getLocalTime(), 23.99f);
        long midnightGmt = DateUtil.localToGmt(midnight, timeZone);
        int endIndex = forecastWeather.findForecastPointIndexForGmt(midnightGmt);

        int i;
        for (i = startIndex; i < endIndex; ++i) {
            WeatherInterval interval = forecastIntervals.get(i);
            MomentWeather weather = interval.getWeather();
            int bucket = RainForecastResult.getTypeIndex(weather);
            if (bucket == -1) continue;

            float probability = weather.sky.precipitation.probability;
            if (!Float.isNaN(probability) && probability < 0.2F) continue;
            this.putCandidate(result, bucket, weather);
            this.putCandidate(result, 0, weather);
            // Slots are chosen by local start time; a later interval in the same slot overwrites
            // the earlier start.
            long localStart = DateUtil.gmtToLocal(interval.getStart(), this.getHomeLocationInfo().getTimeZone());
            int timeOfDay = RainForecastResult.getTimeOfDayIndex(localStart);
            result.times[timeOfDay] = localStart;
        }

        return result;
    }

    /**
     * Local day start plus 12 hours (43,200,000 ms), i.e. noon in the home zone.
     */
    private long getMidday() {
        return DateUtil.getDayStart(this.getLocalTime()) + 43200000L;
    }

    private final long getLocalTime() {
        return this.getHomeLocationInfo().getTime();
    }

    /**
     * Resolved on every call, so all local times and zones follow whatever resolveHomeId returns
     * now.
     */
    private final LocationInfo getHomeLocationInfo() {
        String homeId = this.locationManager.resolveHomeId();
        return LocationInfoCollection.geti().get(homeId);
    }

    /**
     * Checks and scheduling require a fixed home id; a home that only resolveHomeId can find is
     * not enough.
     */
    private boolean hasFixedHome() {
        return this.locationManager.getFixedHomeId() != null;
    }

    /**
     * Screen-on is only a trigger; requestRainCheck decides whether a check actually runs.
     */
    private void onScreenOn() {
        DebugLog.logDebug("RainNotificationController", "onScreenOn:");
        this.requestRainCheck("screenOn");
    }

    /**
     * SCREEN_ON is delivered only to receivers registered at runtime, so the receiver lives here
     * and is removed when the option is turned off.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RainNotificationController.this.onScreenOn();
            }
        };
        this.context.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Only reports on desktop displays and does not stop the caller, which carries on either way.
     */
    private void reportTvError() {
        if (DisplayInfo.isDesktop) {
            ErrorLogger.instance.report(new IllegalStateException("Rain notification NOT allowed on TV"));
        }
    }

    /**
     * Schedules the next check at 9 o'clock local time plus up to two random hours:
     * today if a check is still due before 9, otherwise tomorrow.
     */
    private void scheduleAutomaticCheck() {
        long currentTime = this.getLocalTime();
        int currentHours = (int)DateUtil.getHours(currentTime);
        // False when no check was ever stored, so the first alarm always goes to the next day.
        boolean needsCheck = this.needsRainCheck();

        long scheduledLocalTime;
        // Example: at 07:30 with the last check yesterday the alarm is today from 09:00 to 11:00;
        // at 10:00, or after today's check, it is tomorrow in the same window.
        if (needsCheck && currentHours < 9) {
            // schedule today
            scheduledLocalTime = DateUtil.setHours(currentTime, 9.0f);
        } else {
            // schedule tomorrow
            long tomorrow = currentTime + 86400000L;
            scheduledLocalTime = DateUtil.setHours(tomorrow, 9.0f);
        }

        // plus some randomization
        long addition = (long)(Math.random() * 2.0 * 3.6E06);
        scheduledLocalTime += addition;

        // The alarm needs absolute time, so the local 9 o'clock is converted with the home zone's
        // offset.
        long scheduledTimeGmt = DateUtil.localToGmt(scheduledLocalTime, this.getHomeLocationInfo().getTimeZone());
        DebugLog.logDebugFormatIfEnabled("RainNotificationController", "scheduleAutomaticCheck: %s",
                String.format("%s %s", DateUtil.formatTime(currentTime), DateUtil.formatTime(scheduledLocalTime)));

        // Same request code and intent as cancelAlarm uses, which is what lets that method find
        // this alarm.
        PendingIntent alarmIntent = createCheckAlarmIntent(context);
        AlarmHelper.setAlarm(this.context, scheduledTimeGmt, alarmIntent);
    }

    /**
     * Only before local noon: sets an alarm at local 12:00 that broadcasts to
     * CancelNotificationReceiver under request code 35; from noon on nothing is scheduled.
     */
    private void scheduleNotificationCancel() {
        long currentTime = this.getLocalTime();
        long h = DateUtil.getHours(currentTime);
        if (h < 12L) {
            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this.context, CancelNotificationReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this.context, 35, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            long midday = this.getMidday();
            long middayGmt = DateUtil.localToGmt(midday, this.getHomeLocationInfo().getTimeZone());
            if (Debug2.isLogEnabled) {
                DebugLog.logDebug("RainNotificationController", "scheduleNotificationCancel: after " + DateUtil.formatTime(middayGmt - System.currentTimeMillis()));
            }
            // Type 1 is AlarmManager.RTC, wall-clock time that does not wake the device, so
            // removal may wait until it wakes.
            alarmManager.set(1, middayGmt, alarmIntent);
        }
    }

    /**
     * Entry point of the daily alarm; ignored until start() has run, and requestRainCheck applies
     * the remaining rules.
     */
    public void onAutomaticCheckAlarm() {
        DebugLog.logDebug("RainNotificationController", "onAutomaticCheckAlarm:");
        this.reportTvError();
        if (!this.started) {
            return;
        }
        this.requestRainCheck("auto");
    }

    /**
     * Schedules only when the option is on and the controller has started.
     */
    public void scheduleAutomaticCheckIfEnabled() {
        this.reportTvError();
        boolean enabled = NotificationOptions.isRainEnabled();
        enabled = enabled && this.started;
        if (enabled) {
            this.scheduleAutomaticCheck();
        }
    }

    /**
     * started is set before updateControllerState so that its call to
     * scheduleAutomaticCheckIfEnabled is not refused; homeId is captured before homeListener can
     * fire.
     */
    public void start() {
        DebugLog.logDebug("RainNotificationController", "start");
        this.started = true;
        Options.getRead().onChange.add(this.optionsListener);
        this.homeId = this.locationManager.getFixedHomeId();
        this.locationManager.onChange.add(this.homeListener);
        this.updateControllerState();
    }

    /**
     * Works only in verbose debug mode; points the controller's Location at the currently selected
     * location and enqueues work directly, bypassing every rule in requestRainCheck.
     */
    public void startTestCheck() {
        if (!this.started) {
            throw new Error("Controller NOT started");
        }

        boolean inTest = Debug2.isVerbose;
        if (!inTest) return;

        String locationId = this.locationManager.getSelectedId();
        Location mainLocation = this.getLocation();
        mainLocation.select(locationId);
        this.testing = true;

        WeatherUpdateWorker.cancelWork(context);
        long delayMs = 1000L;
        this.enqueueWork(delayMs, "test");
    }

    private void showRainNotification(RainForecastResult result) {
        DebugLog.logDebug("RainNotificationController", "showNotification");
        String mainMessage = this.buildNotificationText(result);
        String subtitleText;
        StringBuilder subtitle = new StringBuilder();

        // Picks one slot from 1 upward for the time phrase: the first filled slot, except that
        // when it is slot 1 and a later slot is also filled no phrase is used. Times in slots 1
        // and 2 give none; only slot 2 gives "In the evening"; slot 0 is never used.
        int skipped = -1;
        for (int i = 1; i < result.times.length; ++i) {
            if (result.times[i] == 0L) continue;
            if (skipped == -1) {
                skipped = i;
                continue;
            }

            if (skipped != 0 && skipped != 1) continue;
            skipped = -1;
            break;
        }

        boolean maySkipLowPrecision = skipped != -1;
        long timeCheck;
        if (maySkipLowPrecision) {
            timeCheck = result.times[skipped];
            String timeOfDaySummary = this.describeTimeOfDay(timeCheck);
            subtitle.append(timeOfDaySummary);
        }

        MomentWeather weather = result.getMainWeather();
        // Main weather is non-null here because checkForRain calls this only after its null check.
        float probability = weather.sky.precipitation.probability;
        if (!Float.isNaN(probability)) {
            // Probability is a fraction: 0.35 rounds to 35 and reads "Chance 35%"; an unknown
            // probability adds no chance text.
            int prob = Math.round(probability * 100.0F);
            DebugLog.logDebugFormatIfEnabled("RainNotificationController", "showNotification: prob=%d", prob);
            if (subtitle.length() > 0) subtitle.append(". ");
            subtitle.append(LocaleManager.format("Chance {0}%", new String[]{Integer.toString(prob)}));
        }

        // The subtitle always ends with the home title, joined to earlier parts by ". ".
        if (subtitle.length() > 0) subtitle.append(". ");
        subtitle.append(this.getHomeLocationInfo().formatTitle());
        subtitleText = subtitle.toString();
        int icon = this.getIconResource(weather);
        postNotification(mainMessage, subtitleText, icon);
    }

    /**
     * Quiet outside 06:00 to 11:59 local time: hour 5 is quiet, 11 allowed, 12 quiet. Tests and
     * pause lift it.
     */
    public boolean isQuietHours() {
        if (this.testing || this.paused) return false;
        long currentTime = this.getLocalTime();
        int h = (int)DateUtil.getHours(currentTime);
        return h < 6 || h >= 12;
    }

    /**
     * Created once, bound to "#home", with forecastListener attached only at creation so it is
     * never added twice.
     */
    public Location getLocation() {
        SystemContext.getInstance().checkMainThread();
        if (this.location == null) {
            this.location = new Location(this.locationManager, "rainNotification");
            this.location.select("#home");
            this.location.weather.forecast.onChange.add(this.forecastListener);
        }
        return this.location;
    }

    /**
     * Returns false when nothing was ever stored; requestRainCheck handles that first run.
     * Otherwise it compares local day indexes in the home zone: last check at 23:00 yesterday and
     * now 07:00 gives true.
     */
    public boolean needsRainCheck() {
        if (this.testing) return true;
        long lastRainCheckTime = GeneralOptions.getOptionLong("last_rain_check_gmt", 0L);
        boolean neverChecked = lastRainCheckTime == 0L;
        if (neverChecked) return false;
        long currentLocalTime = this.getLocalTime();
        long lastRainCheckLocalTime = DateUtil.gmtToLocal(lastRainCheckTime, this.getHomeLocationInfo().getTimeZone());
        long today = DateUtil.getDayIndex(currentLocalTime);
        long lastCheckDay = DateUtil.getDayIndex(lastRainCheckLocalTime);
        return today != lastCheckDay;
    }

    /**
     * Order of rules: started, fixed home, first run, once per day, quiet hours, running check.
     * The first call only records the current time, so the first real check happens on a later
     * day.
     */
    private void requestRainCheck(String reason) {
        this.reportTvError();
        if (!this.started) {
            return;
        } else if (!this.hasFixedHome()) {
            return;
        }

        boolean needsRainCheck = this.needsRainCheck();
        long lastRainCheckTime = GeneralOptions.getOptionLong("last_rain_check_gmt", 0L);
        boolean neverChecked = lastRainCheckTime == 0L;
        if (neverChecked) {
            GeneralOptions.setOptionLong("last_rain_check_gmt", System.currentTimeMillis());
            return;
        } else if (!needsRainCheck) {
            DebugLog.logDebugFormatIfEnabled("RainNotificationController", "onStartRainCheck: rain check already performed today");
            return;
        } else {
            boolean quietHours = this.isQuietHours();
            if (quietHours) {
                DebugLog.logDebugFormatIfEnabled("RainNotificationController", "Rain checks NOT allowed during silence hours");
                return;
            } else if (checkRunning) {
                DebugLog.logDebugFormatIfEnabled("RainNotificationController", "onStartRainCheck: already running");
                return;
            }
        }

        // enqueueWork uses ExistingWorkPolicy.KEEP, under which a still-pending "rain_check" chain
        // would make the new request be ignored; cancelWork is called before it.
        WeatherUpdateWorker.cancelWork(context);
        long delayMs = 1000L;
        this.enqueueWork(delayMs, reason);
    }

    /**
     * Same priority as describeExpected: thunderstorm before hail before rain.
     */
    private String describeWeather(MomentWeather weather) {
        if (weather.sky.thunderstorm.have()) {
            return LocaleManager.get("Thunderstorm");
        } else if (weather.sky.precipitation.isHail()) {
            return LocaleManager.get("Hail");
        }
        return LocaleManager.get("Rain");
    }

    /**
     * Evaluates the weather of the controller's Location, posts or skips the notification, and in
     * both cases stores the check time and schedules the next alarm.
     */
    public void checkForRain() {
        DebugLog.logDebugFormatIfEnabled("RainNotificationController", "checkForRain");

        long startTime = System.currentTimeMillis();
        RainForecastResult result = findRain();
        DebugLog.logDebugFormatIfEnabled("RainNotificationController", "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - startTime);

        if (this.testing && result.error != null) {
            // Duration 1 is Toast.LENGTH_LONG; the toast is shown whenever a test finds no rain.
            Toast.makeText(this.context, result.error.getErrorMessage(), 1).show();
        }

        if (result == null || result.getMainWeather() == null) {
            DebugLog.logDebug("RainNotificationController", "checkForRain: no rain found");
            if (this.testing) {
                this.getLocation().select("#home");
                this.testing = false;
            }
            this.finishRainCheck();
            return;
        }

        this.showRainNotification(result);
        this.scheduleNotificationCancel();
        if (this.testing) {
            this.getLocation().select("#home");
            // testing stays true for five more seconds, so forecastListener ignores forecast
            // events after the switch back to home and they cannot withdraw the test notification
            // through checkForecastChanged.
            this.handler.postDelayed(() -> this.testing = false, 5000L);
        }
        this.finishRainCheck();
    }

    /**
     * Only ever withdraws the notification, never posts one, so a new rain forecast waits for the
     * next scheduled check.
     */
    public void checkForecastChanged() {
        DebugLog.logDebug("RainNotificationController", "checkForecastChanged");
        if (!this.hasFixedHome()) return;
        SystemContext.getInstance().checkMainThread();

        RainForecastResult result = this.findRain();
        if (result != null && result.getMainWeather() == null) {
            DebugLog.logDebug("RainNotificationController", "checkForecastChanged: no rain found");
            this.cancelNotification();
        }
    }

    private String describeExpected(MomentWeather weather) {
        if (weather.sky.thunderstorm.have()) {
            return LocaleManager.get("Thunderstorm expected");
        }
        if (weather.sky.precipitation.isHail()) {
            return LocaleManager.get("Hail expected");
        }
        return LocaleManager.get("Rain expected");
    }

    /**
     * Explicit package and fixed request code 40; scheduling and cancelling must build identical
     * intents for AlarmManager to match them.
     */
    private static PendingIntent createCheckAlarmIntent(Context context) {
        Intent ib = new Intent(context, CheckAlarmReceiver.class);
        ib.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 40, ib, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Requires a network connection and retries with exponential backoff from 5 minutes.
     * NotificationWorker is chained with then(), so it starts only after WeatherUpdateWorker
     * succeeds; the log shows whole seconds, e.g. 1000 ms as 1.
     */
    public void enqueueWork(long delayMs, String reason) {
        DebugLog.logDebugFormat("RainNotificationController", "enqueue: after %d sec", delayMs / 1000L);
        WorkManager manager = WorkManager.getInstance(this.context);
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("reason", reason);
        Data inputData = dataBuilder.build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                .build();
        manager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, work).then(new OneTimeWorkRequest.Builder(NotificationWorker.class).build()).enqueue();
    }

    /**
     * Keeps one weather per bucket: an empty bucket takes any weather; an unknown new probability
     * always replaces; a known one replaces only a known, strictly lower value. Previous 0.4 and
     * new 0.6 replaces; previous unknown and new 0.9 keeps the previous; ties keep the earlier
     * interval.
     */
    private void putCandidate(RainForecastResult result, int bucket, MomentWeather weather) {
        float probability = weather.sky.precipitation.probability;
        MomentWeather candidate = result.weathers[bucket];
        if (candidate == null) {
            result.weathers[bucket] = weather;
            return;
        }

        float previous = candidate.sky.precipitation.probability;
        if (Float.isNaN(probability)) {
            result.weathers[bucket] = weather;
        } else if (!Float.isNaN(previous) && probability > previous) {
            result.weathers[bucket] = weather;
        }
    }

    /**
     * @param time - local time
     */
    private String describeTimeOfDay(long time) {
        // Indexes 0 to 2 map to morning, daytime and evening; any other index reads as night.
        int i = RainForecastResult.getTimeOfDayIndex(time);
        if (i == 0) {
            return LocaleManager.get("In the morning");
        } else if (i == 1) {
            return LocaleManager.get("During the daytime");
        } else if (i == 2) {
            return LocaleManager.get("In the evening");
        }
        return LocaleManager.get("At night");
    }

    /**
     * Icon index -1 falls back to the app icon; otherwise 5 becomes
     * "weather_icons_color_large_05". getIdentifier returns 0 when no such drawable exists.
     */
    private int getIconResource(MomentWeather weather) {
        int icon = YoHost.getInstance().getModel().getIconPicker().pickForDayTime(weather, false);
        String iconName = icon != -1 ? "weather_icons_color_large_" + StringUtils.instance.twoDigits(icon) : "ic_yowindow";
        return this.context.getResources().getIdentifier(iconName, "drawable", this.context.getPackageName());
    }

    /**
     * Builds the custom RemoteViews layout in the notification theme's colours, each applied only
     * when the theme defines it. The fixed id 32 makes each post replace the previous rain
     * notification.
     */
    private void postNotification(String title, String body, int iconResource) {
        DebugLog.logDebugFormat("RainNotificationController", "showNotification: %s, %s", title, body);

        Context context = SystemContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warnings");

        builder.setCategory("recommendation");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);

        String channelName = LocaleManager.get("Umbrella reminder");
        String channelDescription = LocaleManager.get("Rain warning in the morning");
        // Importance 2 is NotificationManager.IMPORTANCE_LOW; the channel is created on every
        // post, with names from LocaleManager.
        NotificationChannelHelper.createChannel(context, "warnings", channelName, channelDescription, 2);

        builder.setChannelId("warnings");
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rain_notification);
        ColorTheme theme = ColorTheme.forTheme(NotificationOptions.getTheme());
        Integer color = theme.backgroundColor;
        if (color != null) {
            RemoteViewsHelper.setViewBackgroundColor(rv, R.id.background, color);
        }

        rv.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        rv.setImageViewResource(R.id.weather_icon, iconResource);
        rv.setTextViewText(R.id.top, title);
        color = theme.foregroundColor;
        if (color != null) {
            rv.setTextColor(R.id.top, color);
        }

        Intent intent = MainIntents.createMainIntent(context);
        intent.addCategory("rain_notification");
        intent.putExtra("locationId", this.locationManager.resolveHomeId());
        // Tapping opens the main screen with the resolved home id; request code 34 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 34, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // The bottom line is filled and coloured only when a subtitle exists.
        if (!TextUtils.isEmpty(body)) {
            rv.setTextViewText(R.id.bottom, body);
            color = theme.accentColor;
            if (color != null) {
                rv.setTextColor(R.id.bottom, color);
            }
        }

        builder.setCustomContentView(rv);
        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) body);
        Notification n = builder.build();
        notificationManager.notify(32, n);
        Analytics.logEvent("morning_rain_notification", (Map) null);
    }

    /**
     * Headline from the main weather, then ". " plus a type word for each other filled bucket. A
     * bucket holding the main weather itself is skipped by reference, and bucket 1 is skipped when
     * the main weather is also the dominant one.
     */
    private String buildNotificationText(RainForecastResult result) {
        StringBuilder builder = new StringBuilder();
        builder.append(this.describeExpected(result.getMainWeather()));

        for (int k = 0; k < result.weathers.length; ++k) {
            MomentWeather weather = result.weathers[k];
            if (weather == null) continue;
            if (weather == result.getMainWeather()) continue;
            if (k == 1 && result.getMainWeather() == result.getDominantWeather()) continue;
            String timeOfDaySummary = this.describeWeather(weather);
            builder.append(". ");
            builder.append(timeOfDaySummary);
        }

        return builder.toString();
    }

    /**
     * Debug menu: runs a test check at the selected location.
     */
    public void show() {
        startTestCheck();
    }

    /**
     * Called by the work side to mark a check in progress, so requestRainCheck does not enqueue
     * another.
     */
    public void setCheckRunning(boolean running) {
        this.checkRunning = running;
    }

    /**
     * Attached in getLocation; outside tests each forecast change re-runs findRain and may
     * withdraw the notification.
     */
    private Listener forecastListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            DebugLog.logDebug("RainNotificationController", "onForecastChanged");
            if (RainNotificationController.this.testing) return;
            RainNotificationController.this.checkForecastChanged();
        }
    };

    /**
     * Reacts only to deltas flagged as home changes while a fixed home exists. The alarm is
     * scheduled only on the first appearance of a fixed home, because homeId is not updated again
     * once set.
     */
    private Listener homeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (!RainNotificationController.this.hasFixedHome()) return;
            LocationManagerDelta delta = (LocationManagerDelta) ((ValueEvent)event).value;
            if (!delta.home) return;
            RainNotificationController.this.checkForecastChanged();
            LocationManager manager = RainNotificationController.this.locationManager;
            if (RainNotificationController.this.homeId == null && manager.getFixedHomeId() != null) {
                RainNotificationController.this.homeId = manager.getFixedHomeId();
                RainNotificationController.this.scheduleAutomaticCheckIfEnabled();
            }
        }
    };
}

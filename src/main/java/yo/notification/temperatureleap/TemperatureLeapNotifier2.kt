/*
 * Runs a once-a-day check that compares a window of the home location's forecast about a day ahead
 * with the same moments a day earlier, and posts a notification when the temperature shifts by at
 * least a configured number of degrees. start() wires listeners for option and location changes;
 * updateControllerState turns the feature on or off, and when it is on, scheduleNextCheck sets an
 * alarm for a local time between 13:00 and 15:00. onAlarm enqueues a network-bound weather update
 * followed by a notification work step, and performTemperatureLeapCheck decides whether to notify.
 * Most check outcomes go through markCheckDone, which stores the check time in GeneralOptions and
 * schedules the next alarm; that stored time drives the once-per-day rules.
 */
package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import app.core.DebugLog
import app.core.DisplayInfo
import app.core.SystemContext

import app.events.ValueEvent

import app.util.AlarmHelper
import app.util.NotificationChannelHelper

import rs.lib.core.Analytics2
import rs.lib.core.Debug2
import rs.lib.core.ErrorLogger

import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener

import rs.lib.mp.locale.LocaleManager

import rs.lib.mp.time.DateUtil

import rs.lib.util.CoreUtils

import kotlin.math.abs
import kotlin.math.roundToInt

import yo.activity.MainIntents
import yo.app.R
import yo.host.Host
import yo.host.options.GeneralOptions
import yo.host.options.NotificationOptions
import yo.host.options.theme.ColorTheme
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.LocationManagerDelta
import yo.lib.model.repository.Options
import yo.widget.remote.RemoteViewsHelper

/**
 * Expects start() before the other entry points: onAlarm and scheduleNextCheck do nothing until
 * started, while enqueueCheckWork and runManualCheck fail their check() call.
 */
class TemperatureLeapNotifier2(private val myContext: Context) {
    /**
     * Last enabled state acted on; updateControllerState compares the option against it, so the
     * enable and disable work runs only on a change.
     */
    private var controllerEnabled = false
    private var started = false
    /**
     * Set only by runManualCheck; it bypasses the enabled, home, silent-hours and once-a-day rules
     * and lowers the threshold to 1.
     */
    private var manualCheck = false
    private val myLocationManager: LocationManager
    /**
     * Home id seen so far; onLocationManagerChange schedules a check only when this goes from null
     * to set.
     */
    private var fixedHomeId: String? = null
    private val handler: Handler
    /**
     * Location owned by this notifier and pointed at the home location; a manual check repoints it
     * at the selected location, and a leap found in that check points it back.
     */
    val homeLocation: Location by lazy {
        val result = Location(myLocationManager, "temperatureNotification")
        result.select("#home")
        result
    }
    /**
     * When true, checks repeat an hour apart and the once-a-day and silent-hours rules are off.
     */
    private var shortCheckInterval = false


    init {
        myLocationManager = Host.geti().model.locationManager
        handler = SystemContext.geti().handler
    }

    private fun assertNotTv() {
        // Only records the condition; the caller carries on.
        if (DisplayInfo.isDesktop) {
            ErrorLogger.instance.recordException(IllegalStateException("Leap notification NOT allowed on TV"))
        }
    }

    private fun updateControllerState() {
        val isControllerEnabled = NotificationOptions.isTemperatureLeapEnabled()
        if (controllerEnabled == isControllerEnabled) {
            return
        }
        DebugLog.logDebugFormat("TemperatureLeapNotificationController", "updateControllerState: enabled=%b", isControllerEnabled)
        if (!isControllerEnabled) {
            onControllerDisabled()
        } else {
            onControllerEnabled()
        }
    }

    /**
     * Stops everything that could still produce a notification: the visible one, the pending alarm
     * and any queued check work.
     */
    private fun onControllerDisabled() {
        controllerEnabled = false
        cancelNotification()
        cancelAlarm()
        val workManager = WorkManager.getInstance(myContext)
        workManager.cancelUniqueWork("temperature_change_check")
    }

    private fun onControllerEnabled() {
        controllerEnabled = true
        // Clears any older alarm first so that at most one is pending; without a fixed home
        // nothing is scheduled until onLocationManagerChange sees one.
        cancelAlarm()
        if (!hasHomeLocation()) {
            DebugLog.logDebug("TemperatureLeapNotificationController", "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    fun onAlarm() {
        DebugLog.logDebug("TemperatureLeapNotificationController", "onAlarm")
        assertNotTv()
        // Alarms that fire before start() are dropped without rescheduling.
        if (!started) {
            return
        }
        enqueueCheckWork()
    }

    private fun enqueueCheckWork() {
        check(started) { "Check failed." }
        DebugLog.logDebugFormat("TemperatureLeapNotificationController", "enqueue: after %d sec", 1000L / 1000)
        val manager = WorkManager.getInstance(myContext)
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val inputData = Data.Builder()
                .putString("reason", "temperatureLeapCheck")
                .build()
        // The weather update needs a network connection, waits one second and is retried with
        // exponential backoff starting at five minutes.
        val weatherUpdateRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
                        .setInitialDelay((1000).toLong(), TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .setInputData(inputData)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                        .build()
        val notificationRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .build()
        // KEEP under one unique name means a request made while a chain is still pending is
        // dropped, so duplicate alarms run a single check; the notification step runs only after
        // the weather update succeeds.
        manager
                .beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, weatherUpdateRequest)
                .then(notificationRequest)
                .enqueue()
    }

    private fun wasCheckedToday(): Boolean {
        // With the short interval, checks repeat hourly, so the daily guard is skipped.
        if (shortCheckInterval) {
            return false
        }
        val lastCheck = GeneralOptions.getOptionLong("lastTemperatureLeapCheckGmt", 0L)
        val now = DateUtil.now()
        // True when the stored GMT check time falls on the same day number as now.
        return DateUtil.dayNumber(lastCheck) == DateUtil.dayNumber(now)
    }

    fun start() {
        DebugLog.logDebug("TemperatureLeapNotificationController", "start")

        started = true
        // Any option change re-evaluates whether the feature is enabled.
        Options.getRead().onChange.add(object : Listener<Event> {
            override fun onEvent(value: Event?) {
                refreshControllerState()
            }
        })
        // Captured before listening, so a later event can tell whether the home has just become
        // fixed.
        fixedHomeId = myLocationManager.fixedHomeId
        myLocationManager.onChange.add(object : Listener<Event> {
            override fun onEvent(value: Event?) {
                if (value != null) {
                    onLocationManagerChange(value)
                }
            }
        })
        // Runs before updateControllerState so the first scheduling already sees a stored check
        // time.
        initLastCheckTime()
        updateControllerState()
    }

    private fun cancelAlarm() {
        val intent = getCheckAlarmIntent(myContext)
        val alarmManager = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Matches the alarm set in scheduleNextCheck because getCheckAlarmIntent builds the same
        // intent with the same request code.
        alarmManager.cancel(intent)
    }

    fun scheduleNextCheck() {
        DebugLog.logDebug("TemperatureLeapNotificationController", "scheduleNextCheck")
        assertNotTv()
        if (!started) {
            return
        }

        val time = getNextCheckTimeGmt()

        val intent = getCheckAlarmIntent(myContext)
        AlarmHelper.setAlarm(myContext, time, intent)
        // Runs after the alarm is set, so an invalid time is reported but still scheduled.
        verifyNextCheckTime(time)
    }

    private fun verifyNextCheckTime(time: Long){
        val lastCheckMs = GeneralOptions.getOptionLong("lastTemperatureLeapCheckGmt", 0)
        // invalid state if last check was set on the same day as next one
        val isOk = DateUtil.dayNumber(lastCheckMs) != DateUtil.dayNumber(time)
        CoreUtils.assertTrue(isOk, "Invalid next check time")
        if (!isOk){
            // Both times are shown in the home location's time zone for the error report.
            ErrorLogger.instance.setStringKey("last_check_at", formatTime(lastCheckMs))
            ErrorLogger.instance.setStringKey("next_check_at", formatTime(time))
            ErrorLogger.instance.recordException(Exception("Invalid next check time"))
        }
    }

    private fun getCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        // A fixed request code and FLAG_UPDATE_CURRENT make every call return the same
        // PendingIntent, so a new alarm replaces the old one and cancelAlarm can find it.
        return PendingIntent.getBroadcast(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun formatTime(t: Long): String{
        // Falls back to "??" when formatting gives null.
        return DateUtil.formatDateTime(DateUtil.applyGmtOffset(t, homeLocationInfo.timeZone)) ?: "??"
    }

    @Suppress("JoinDeclarationAndAssignment")
    fun performTemperatureLeapCheck() {
        assertNotTv()
        // A refused check still counts as done, which stores the time and schedules the next
        // alarm.
        if (!isLeapCheckAllowed()) {
            markCheckDone()
            return
        }

        var info = homeLocation.info
        // Missing location info ends the check quietly only while tracing; otherwise the caller
        // gets an exception and nothing is stored or rescheduled.
        if (info == null) {
            if (Debug2.isTracing) {
                markCheckDone()
                return
            }
            throw IllegalStateException("Location info NOT available")

        }

        val transition = findTemperatureLeap()
        val timeZone = info.timeZone

        if (Debug2.isTracing && transition != null) {
            val time = DateUtil.applyGmtOffset(transition.fromTime, timeZone)
            val timeTo = DateUtil.applyGmtOffset(transition.toTime, timeZone)
            DebugLog.logDebugFormatIfEnabled("TemperatureLeapNotificationController",
                    "performTemperatureLeapCheck: found leap at ${DateUtil.formatDateTime(time)} temp = ${transition.fromTemp}, today at ${DateUtil.formatDateTime(timeTo)} temp = ${transition.toTemp}, ")
        }

        val appSettings = Host.geti().appSettings
        val threshold = appSettings.getLong("temperature_leap_threshold").toInt()
        // A manual check notifies on any rounded change of one degree or more; otherwise the
        // threshold comes from app settings.
        val thresholdOr = if (manualCheck) 1 else threshold
        // Argument order does not matter because the difference is absolute. With threshold 5,
        // 18.6 against 13.4 rounds to 19 and 13, a change of 6, so a notification is posted.
        if (transition != null && isSignificantChange(transition.toTemp, transition.fromTemp, thresholdOr)) {
            val notificationContent = TemperatureLeapNotifier()
            notificationContent.setInterval(transition)

            // Info is read again to build the title; a null gives an empty label.
            info = homeLocation.info
            val title = info?.formatTitle() ?: ""
            notificationContent.setLabel(title)
            notificationContent.setReferenceTemp(timeZone)
            showLeapNotification(notificationContent.buildCard())
            scheduleNotificationCancel()
            // A manual check leaves the stored check time alone so the daily schedule is
            // unchanged, and it points homeLocation back at the home location.
            if (!manualCheck) {
                markCheckDone()
            }
            if (manualCheck) {
                homeLocation.select("#home")
                handler.postAtTime({ manualCheck = false }, 5000)
            }
            return
        }
        markCheckDone()

    }

    private fun showLeapNotification(card: NotificationContent) {
        DebugLog.logDebug("TemperatureLeapNotificationController", "showLeapNotification: $card")
        // The channel is created before posting because the builder refers to it by id.
        NotificationChannelHelper.createChannel(myContext, "temperature_notification",
                LocaleManager.translate("Sudden warming or cooling"), null, 4)
        val manager = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(myContext, "temperature_notification")
        builder.setAutoCancel(true)
        builder.setChannelId("temperature_notification")
        builder.setSmallIcon(card.badgeLevel)
        val views = RemoteViews(myContext.packageName, R.layout.temperature_leap_notification)
        val theme = ColorTheme.forTheme(NotificationOptions.getTheme())
        // Theme colors are applied only when the theme defines them; otherwise the layout defaults
        // stay.
        if (theme.backgroundColor != null) {
            RemoteViewsHelper.setViewBackgroundColor(views, R.id.background, theme.backgroundColor!!)
        }
        views.setImageViewResource(R.id.icon, card.iconRes)
        RemoteViewsHelper.setViewColorFilter(views, R.id.icon, card.color)
        views.setTextViewText(R.id.top, card.topText)
        theme.foregroundColor?.let { views.setTextColor(R.id.top, it) }

        // opens the app at the home location and the leap time
        val intent = MainIntents.createMainIntent(myContext)
        intent.addCategory("temperature_leap_notification")
        // The extras carry the home id and the card's time text to the activity opened from the
        // notification.
        intent.putExtra("locationId", myLocationManager.resolveHomeId())
        intent.putExtra("time", card.timeText)
        builder.setContentIntent(PendingIntent.getActivity(myContext, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        views.setTextViewText(R.id.bottom, card.bottomText)
        if (theme.accentColor != null) {
            views.setTextColor(R.id.bottom, theme.accentColor!!)
        }
        builder.setCategory("recommendation")
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setContentTitle(card.topText as CharSequence)
        builder.setContentText(card.bottomText as CharSequence)
        builder.setCustomContentView(views)
        // Id 33 is the one cancelNotification removes, so a new leap replaces the previous
        // notification.
        manager.notify(33, builder.build())
        Analytics2.trackEvent("temperature_leap_notification", null)
    }

    private fun scheduleNotificationCancel() {
        val alarmManager = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(myContext, CancelNotificationReceiver::class.java)
        val pending =
                PendingIntent.getBroadcast(myContext, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Example: at home time 16:20 on day D, adding one day and taking the start of that day
        // gives 00:00 on D+1, so the notification is removed at 01:00 local time on D+1, converted
        // to GMT for the alarm.
        val nextDayStart = DateUtil.startOfDayFor(homeTime + 86400000L)
        val at1hAm = nextDayStart + 3600000L
        val triggerAt = DateUtil.fromGmtOffset(at1hAm, homeLocationInfo.timeZone)
        if (Debug2.isEnabled) {
            DebugLog.logDebug("TemperatureLeapNotificationController", "scheduleNotificationCancel: after " + DateUtil.formatTime(triggerAt - System.currentTimeMillis()))
        }
        // An RTC alarm does not wake the device, so the removal may come later if the device is
        // asleep.
        alarmManager.set(AlarmManager.RTC, triggerAt, pending)
    }

    private fun markCheckDone() {
        // Stored as GMT milliseconds; wasCheckedToday and verifyNextCheckTime read it back.
        GeneralOptions.setOptionLong("lastTemperatureLeapCheckGmt", System.currentTimeMillis())
        scheduleNextCheck()
    }

    private fun findTemperatureLeap(): TemperatureTransition? {
        var result: TemperatureTransition? = null
        val info = homeLocation.info ?: return null
        val timeZone = info.timeZone;
        // The window bounds are local times taken from the current local time one day ahead,
        // shifted by 6 and 23.99 hours, then converted to GMT to index the forecast.
        val tomorrow = DateUtil.getLocalTime(timeZone) + 86400000L
        val startTimeToday = DateUtil.addHours(tomorrow, 6f);
        val endTimeToday = DateUtil.addHours(tomorrow, 23.99f);

        val fromGmt = DateUtil.fromGmtOffset(startTimeToday, timeZone)
        val toGmt = DateUtil.fromGmtOffset(endTimeToday, timeZone)

        val forecast = homeLocation.weather.forecast
        // A start before the first forecast point falls back to index 0; an end that is not found
        // gives -1 and an empty loop, so no leap is returned.
        var fromIndex = forecast.findForecastPointIndexForGmt(fromGmt)
        if (fromIndex == -1) {
            fromIndex = 0
        }
        val toIndex = forecast.findForecastPointIndexForGmt(toGmt)

        val intervals = forecast.forecastIntervals

        for (i in fromIndex..toIndex) {
            val wi = intervals[i]
            val time = wi.start

            // same time one day earlier
            val yesterday = time - 86400000
            // Intervals with no interval a day earlier, or with no temperature on either side, are
            // skipped.
            val last_day_wi = forecast.findForecastIntervalForGmt(yesterday) ?: continue

            val yesterdayTemp = IntervalTemperatureKt.getTemperature(last_day_wi) ?: continue

            val currentTemp = IntervalTemperatureKt.getTemperature(wi) ?: continue
            val diff = abs(currentTemp - yesterdayTemp)

            // Keeps the pair with the largest absolute change, measured against the delta of the
            // transition kept so far; on ties the earlier interval stays.
            if (result == null || diff > result.tempDelta) {
                result = TemperatureTransition(time, currentTemp, yesterday, yesterdayTemp)
            }
        }

        return result
    }

    /**
     * Returns the next check time in GMT, one hour from now when shortCheckInterval is set.
     */
    private fun getNextCheckTimeGmt(): Long {
        // All times here are local home time; only the final value is converted to GMT.
        val now = homeTime
        val currentHour = DateUtil.getHour(now)

        // check tomorrow if already checked today or if it is 15:00 or later
        val toCheckTomorrow: Boolean = !shortCheckInterval && wasCheckedToday() || currentHour >= 15
        // Read as (not short interval and checked today) or hour >= 15. Example: at 10:00 with no
        // check today, the check lands today; at 16:00 it moves to tomorrow.
        val dayToCheck = homeTime + if (toCheckTomorrow) {
            86400000L
        } else 0L
        val midNight = DateUtil.startOfDayFor(dayToCheck)
        val at01_00pm = midNight + 13 * 3600000L // hours * msInHour
        // Adds a random 0 to 2 hours, so the check falls between 13:00 and 15:00, the only hours
        // isAtSilentHours lets through.
        val checkTime = at01_00pm + (Math.random() * (2 * 3600000L)).toLong()
        val result = if (shortCheckInterval) now + 3600000 else checkTime
        if (Debug2.isTracing) {
            val s = "now " + DateUtil.formatDateTime(now) + " check at " + DateUtil.formatDateTime(result)
            DebugLog.logDebug("TemperatureLeapNotificationController", "getNextCheckTimeGmt: $s")
        }
        val zone = homeLocationInfo.timeZone
        return DateUtil.fromGmtOffset(result, zone)
    }

    private fun initLastCheckTime() {
        if (shortCheckInterval) {
            return
        }
        val lastCheck = GeneralOptions.getOptionLong("lastTemperatureLeapCheckGmt", 0L)
        // On a first run, storing now as the last check makes wasCheckedToday true, so the first
        // real check is planned for the next day rather than today.
        if (lastCheck != 0L) {
            return
        }
        GeneralOptions.setOptionLong("lastTemperatureLeapCheckGmt", System.currentTimeMillis())
    }

    /**
     * Local time at the home location, as kept in its LocationInfo.
     */
    private val homeTime: Long
        get() {
            val info = homeLocationInfo
            return info.time
        }

    private val homeLocationInfo: LocationInfo
        get() {
            // Looks the info up by the resolved home id on each access, so it follows home
            // changes.
            val id = myLocationManager.resolveHomeId()
            return LocationInfoCollection.geti().get(id)
        }

    private fun hasHomeLocation(): Boolean {
        // Only a fixed home counts; nothing is scheduled without one.
        return myLocationManager.fixedHomeId != null
    }

    private fun isAtSilentHours(): Boolean {
        if (manualCheck) return false
        if (shortCheckInterval) return false
        val hour = DateUtil.getHour(homeTime)
        // Checks are refused outside 13:00–14:59 local home time; manual and short-interval runs
        // ignore this.
        return hour >= 15 || hour < 13
    }

    private fun refreshControllerState() {
        updateControllerState()
    }

    private fun cancelNotification() {
        val manager = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(33)
    }

    fun onLocationManagerChange(event: Event) {
        if (!hasHomeLocation()) return
        // Expects manager events to carry a LocationManagerDelta inside a ValueEvent; only changes
        // to home matter.
        val delta = (event as ValueEvent).value as LocationManagerDelta
        if (!delta.home) return
        DebugLog.logDebugFormatIfEnabled("TemperatureLeapNotificationController", "onLocationManagerChange: home changed")
        val manager = myLocationManager
        // Acts only the first time a fixed home appears; a switch from one fixed home to another
        // does not reschedule.
        if (fixedHomeId == null && manager.fixedHomeId != null) {
            fixedHomeId = manager.fixedHomeId
            if (!controllerEnabled) return
            scheduleNextCheck()
        }
    }

    fun runManualCheck() {
        check(started) { "Check failed." }
        // Runs only when Debug2.isVerbose is set.
        if (!Debug2.isVerbose) return
        val id = myLocationManager.selectedId
        // Checks the currently selected location instead of home.
        homeLocation.select(id)
        manualCheck = true
        val workManager = WorkManager.getInstance(myContext)
        // Pending unique work is cancelled first; otherwise the KEEP policy would drop the new
        // request.
        workManager.cancelUniqueWork("temperature_change_check")
        enqueueCheckWork()
    }

    fun isLeapCheckAllowed(): Boolean{
        if (!started) {
            return false
        }
        if (manualCheck) return true
        val isEnabled = controllerEnabled
        // Each failed condition except silent hours is also passed to a CoreUtils assertion, and
        // the daily rule is reported to ErrorLogger too; the method still returns false in each
        // case.
        CoreUtils.assertTrue(isEnabled, "Controller disabled")
        if (!isEnabled) {
            return false
        }
        val hasLocation = hasHomeLocation()
        CoreUtils.assertTrue(hasLocation, "Home location NOT set")
        if (!hasLocation) {
            return false
        }
        if (isAtSilentHours()) {
            DebugLog.logDebug("TemperatureLeapNotificationController", "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        val wasCheckedToday = wasCheckedToday()
        CoreUtils.assertFalse(wasCheckedToday, "Check already performed today")
        if (wasCheckedToday) {

            val next_check_day = GeneralOptions.getOption("nextTemperatureLeapCheckDate")
            ErrorLogger.instance.setStringKey("nextTemperatureLeapCheckDate", next_check_day)
            ErrorLogger.instance.recordException(IllegalStateException("Check already performed today"))
            return false
        }
        return true
    }

    /**
     * Debug menu: runs a manual check at the selected location.
     */
    fun show() {
        runManualCheck()
    }

    /**
     * The weather update of a check failed for good, so the check is planned again.
     */
    fun fail() {
        scheduleNextCheck()
    }

    companion object {
        /**
         * @return true if the absolute difference of the rounded temperatures is at least threshold
         */
        fun isSignificantChange(old_temp: Float, new_temp: Float, threshold: Int): Boolean {
            // Rounds each temperature to the nearest whole degree before comparing, so 2.4 and 4.5
            // count as 2 and 5, a change of 3.
            val new_temp1 = new_temp.roundToInt().toFloat()
            val old_temp1 = old_temp.roundToInt().toFloat()
            return abs(new_temp1 - old_temp1) >= threshold
        }
    }
}

/*
 * Runs first-launch location onboarding by letting a GPS fix and an IP-based lookup run side by
 * side, and picks which fragment the host activity shows. start() begins geolocation when location
 * services and permission allow it. It also begins IP detection unless a stored IP result exists.
 * On API 23 and later, the explanation screen leads to a permission request. A successful GPS fix
 * is saved and ends onboarding at once. A refused or failed fix falls back to the IP location and
 * its confirmation screen. Task callbacks and UI callbacks share the flags below, and onboarding
 * ends only through finishOnboarding.
 */
package yo.activity.location

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import androidx.fragment.app.Fragment
import app.core.DebugLog
import app.core.SystemContext as RsSystemContext
import app.events.Signal
import app.util.DeviceUtils
import app.util.SystemServices
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.Task2
import rs.lib.util.CoreUtils
import yo.activity.MainActivity
import yo.host.Host
import yo.host.LocationPermissions
import yo.host.geolocation.GoogleGeoLocationMonitor
import yo.host.geolocation.GeoLocationRequestTask
import app.ui.base.BaseActivity
import app.ui.base.BaseFragment
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationInfoDownloadTask
import yo.lib.model.location.LocationManager
import app.main.PermissionCallback

class LocationOnboardingController {
    private val context: Context

    /**
     * The pending GPS request. It is non-null from startGeoLocationDetection until the task
     * finishes or is cancelled.
     */
    private var geoTask: GeoLocationRequestTask? = null
    /**
     * Set only by a successful GPS fix. When it is null and geoPermissionDenied is true, the IP
     * location is the only remaining source.
     */
    private var geoLocation: LocationInfo? = null
    /**
     * True once GPS cannot give a result any more. That happens when location services are off,
     * when permission is refused, or when the GPS task has finished with any outcome.
     */
    private var geoPermissionDenied: Boolean = false
    /**
     * Stays null when start() reused a stored IP location.
     */
    private var ipTask: Task2? = null

    private var ipLocation: LocationInfo? = null

    private val fragmentHost: BaseActivity<Fragment>

    private val handler: Handler

    private val locationManager: LocationManager

    /**
     * Blocks a second permission request while one is outstanding. The permission callback clears
     * it.
     */
    private var permissionRequested: Boolean = false

    private var started: Boolean = false

    /**
     * Dispatched with null when onboarding ends. release() removes every listener.
     */
    val finishedSignal: Signal<Boolean> = Signal<Boolean>()

    var finished: Boolean = false
        private set

    val ipLocationInfo: LocationInfo?
        get() = ipLocation

    val isStarted: Boolean
        get() = started

    constructor(activity: BaseActivity<Fragment>) : super() {
        this.fragmentHost = activity
        handler = RsSystemContext.geti().getHandler()
        locationManager = Host.geti().model.getLocationManager()
        context = RsSystemContext.geti().getContext()
    }

    /**
     * Below API 23, permissions are granted at install time. The explanation and permission step
     * is therefore skipped, and onboarding goes straight to LocationFragment.
     */
    fun createOnboardingFragment(): Fragment {

        if (Build.VERSION.SDK_INT < 23) {
            return LocationFragment()
        }

        return ExplanationFragment()
    }

    private fun cancelGeoLocationTask() {
        val task = this.geoTask
        if (task == null) {
            return
        }

        logDebug("cancelGeoLocationTask")
        task.cancel()
        // The listeners are removed after cancel, so no later finish event from this task reaches
        // handleGeoLocationTaskFinished.
        task.onFinishSignal.removeAll()
        this.geoTask = null
    }

    /**
     * Chooses the next step once GPS is out. A known IP location goes to confirmation. A running
     * IP task keeps LocationFragment on screen. An IP task that finished without storing a
     * location ends onboarding. With neither a location nor a task, nothing happens.
     */
    private fun continueWithIpLocation() {
        logDebug("continueWithIpLocation")
        cancelGeoLocationTask()
        if (ipLocation != null) {
            showConfirmationFragment()
            return
        }

        val ipTask = this.ipTask
        if (ipTask == null) {
            return
        }

        if (ipTask.isFinished) {
            finishOnboarding()
            return
        }

        showLocationFragment()
    }

    private fun finishOnboarding() {
        finished = true
        finishedSignal.dispatchNull()
    }

    /**
     * If user denied geolocation permission and we cannot detect location by IP then finish onboarding here (give up).
     */
    private fun finishIfNoLocation() {
        // Called when the IP lookup failed. While GPS may still answer, the outcome is left to the
        // GPS task.
        if (!geoPermissionDenied) {
            return
        }

        if (geoLocation == null) {
            finishOnboarding()
        }
    }

    private fun hasLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }

        // Only fine location is checked, so a coarse-only grant counts as no permission here.
        return SystemServices.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun onGeoLocationPermissionDenied() {
        logDebug("onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    /**
     * Called after an IP result arrives. If GPS is already ruled out with no fix, it moves on to
     * confirmation now. Otherwise the GPS outcome decides later.
     */
    private fun continueIfGeoDenied() {
        if (!geoPermissionDenied) {
            return
        }

        if (geoLocation == null) {
            continueWithIpLocation()
        }
    }

    private fun requestLocationPermission() {
        (fragmentHost as MainActivity).showUnsupportedDialog().requestPermissions(22, LocationPermissions.getPermissions(), object : PermissionCallback() {
            override fun onResult(permissions: IntArray?) {
                // Cleared first so that a later Next or back press can ask again. A null or empty
                // result array changes no screen.
                permissionRequested = false
                if (permissions != null && permissions.isNotEmpty()) {
                    // Only the first grant result decides the outcome. For example, [-1, 0] takes
                    // the denied path.
                    onGeoLocationPermissionResult(permissions[0])
                }
            }
        })
    }

    private fun showLocationFragment() {
        showFragment(LocationFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    private fun startGeoLocationDetection() {
        logDebug("startGeoLocationDetection")
        // No GPS request may be pending. geoTask is cleared only by cancellation and by the finish
        // handler.
        CoreUtils.assertNull(geoTask, "GeoTask allready initialized")
        val monitor = locationManager.geoLocationMonitor as GoogleGeoLocationMonitor
        // use high accuracy for initial onboarding location fix
        monitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(monitor)
        task.useCache = true
        // Cached fixes are accepted, and timeoutMillis is set to 5000 ms to bound the wait for a
        // fresh fix.
        task.timeoutMillis = 5000
        task.onFinishSignal.addOnce(object : Listener<Event> {
            override fun onEvent(e: Event) {
                this@LocationOnboardingController.handleGeoLocationTaskFinished(task)
                // Drops the high-accuracy request taken above once the result has been handled.
                monitor.releaseHighAccuracy()
            }
        })
        geoTask = task
        // Starting is deferred through the handler, so this method returns before the task begins
        // running.
        handler.post(GeoTaskStarter(task))
    }

    private fun startIpLocationDetection() {
        logDebug("startIpLocationDetection")
        val task = locationManager.startIpLocationDetectTask()
        // This listener may fire before start() sets started, so IpTaskListener defers handling
        // until then.
        task.onFinishSignal.addOnce(IpTaskListener(task))
        ipTask = task
    }

    /**
     * Declining the IP location stores nothing and ends onboarding.
     */
    fun onConfirmationNo() {
        logDebug("onConfirmationNoK")
        finishOnboarding()
    }

    fun onConfirmationOk() {
        logDebug("onConfirmationOk")
        var info = ipLocation
        if (info != null) {
            // explicitly turn off GPS detection
            locationManager.isGeoLocationEnabled = false
            // Saves the IP location as the first auto-detected location, then applies the manager
            // changes.
            locationManager.addFirstAutoDetectedLocation(info)
            locationManager.apply()
        }

        finishOnboarding()
    }

    fun onExplanationNext() {
        logDebug("onExplanationNext")
        // Repeated Next taps or back presses while a request is pending are dropped.
        if (permissionRequested) {
            return
        }

        permissionRequested = true
        requestLocationPermission()
    }

    protected fun logDebug(message: String) {
        DebugLog.logDebug("LocationOnboardingController", message)
    }

    /**
     * Back is consumed only while onboarding is running and unfinished. On the explanation screen
     * it acts as Next, and on the confirmation screen as No. On LocationFragment it falls back to
     * IP if a location exists, or ends onboarding. It returns true even if the current fragment is
     * none of these.
     */
    fun handleBackPressed(): Boolean {
        if (!started || finished) {
            return false
        }

        // The cast throws if the current fragment is not a BaseFragment.
        val fragment = fragmentHost.getCurrentFragment() as BaseFragment
        logDebug("onBackPressed: " + fragment.getLogTag())
        if (fragment is ExplanationFragment) {
            onExplanationNext()
        } else if (fragment is ConfirmationFragment) {
            onConfirmationNo()
        } else if (fragment is LocationFragment) {
            if (ipLocation != null) {
                continueWithIpLocation()
            } else {
                finishOnboarding()
            }
        }
        return true
    }

    /**
     * Detaches finishedSignal listeners and cancels both tasks. The IP task is cancelled even if
     * it has already finished, and ipTask keeps its reference.
     */
    fun release() {
        finishedSignal.removeAll()
        val ipTask = this.ipTask
        if (ipTask != null) {
            ipTask.cancel()
            ipTask.onFinishSignal.removeAll()
        }

        cancelGeoLocationTask()
    }

    fun start() {
        logDebug("start")
        // start() may run only once per controller.
        CoreUtils.assertFalse(started, "Already started")
        CoreUtils.clearPending()
        // With location services off, GPS counts as ruled out, so an IP result goes straight to
        // confirmation. With services on but no permission, GPS waits for the explanation and
        // permission flow.
        if (DeviceUtils.isLocationEnabled(context)) {
            if (hasLocationPermission()) {
                locationManager.isGeoLocationEnabled = true
                startGeoLocationDetection()
            }
        } else {
            geoPermissionDenied = true
        }
        // A stored IP result is looked up in the collection instead of starting a new lookup. In
        // that case ipTask stays null.
        val ipInfo = locationManager.ipLocationInfo
        if (ipInfo == null) {
            startIpLocationDetection()
        } else {
            ipLocation = LocationInfoCollection.geti().get(ipInfo.getLocationId())
        }
        // Set last, so IP results that arrive while start() runs are re-posted by IpTaskListener.
        started = true
    }

    private fun handleIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        logDebug("onIpLocationTaskFinished: cancelled=" + task.isCancelled() + ", success=" + task.isSuccess())
        if (task.isCancelled()) {
            return
        }

        // A failed lookup, or one with no info, ends onboarding only if GPS is also out with no
        // fix. Otherwise GPS still decides.
        if (!task.isSuccess() || task.getInfo() == null) {
            finishIfNoLocation()
            return
        }
        var info = task.getInfo()
        if (info != null) {
            ipLocation = info
            DebugLog.logDebugFormat("LocationOnboardingController", "onIpLocationDetected: %s", info.id)
            continueIfGeoDenied()
        }
    }

    /**
     * A result of -1 takes the denied path. Any other value shows LocationFragment, enables
     * geolocation in the manager, and starts a fix request.
     */
    fun onGeoLocationPermissionResult(result: Int) {
        logDebug("onGeoLocationPermissionResult: result=" + result)
        if (result == -1) {
            onGeoLocationPermissionDenied()
            return
        }

        showLocationFragment()
        locationManager.isGeoLocationEnabled = true
        locationManager.apply()
        startGeoLocationDetection()
    }

    private fun handleGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        geoTask = null
        // Marked for every outcome. An IP result arriving later reaches confirmation through
        // continueIfGeoDenied only when no GPS fix was stored.
        geoPermissionDenied = true
        logDebug("onGeoLocationTaskFinished: cancelled=" + task.isCancelled() + ", success=" + task.isSuccess())
        if (task.isCancelled()) {
            return
        }

        if (!task.isSuccess()) {
            continueWithIpLocation()
            return
        }

        // A successful task must carry locationInfo, and a missing one throws.
        val info = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        geoLocation = info
        logDebug("onGeoLocationTaskFinished: locationId=" + info.id)
        // A GPS fix wins over any IP result. It is saved at once and onboarding ends without the
        // confirmation screen.
        locationManager.addFirstAutoDetectedLocation(info)
        locationManager.apply()
        finishOnboarding()
    }

    private fun showFragment(fragment: BaseFragment) {
        logDebug("showOnboardingFragment: " + fragment.getLogTag())
        fragmentHost.replaceFragment(fragment)
    }

    private class GeoTaskStarter(private val task: GeoLocationRequestTask) : Runnable {
        override fun run() {
            task.start()
        }
    }

    /**
     * Routes the IP task's finish event to handleIpLocationTaskFinished once start() has
     * completed.
     */
    private inner class IpTaskListener(private val task: LocationInfoDownloadTask) : Listener<Event?> {
        override fun onEvent(event: Event?) {
            // The IP task can finish before start() sets started. The posted runnable then handles
            // the result on a later handler turn without checking again.
            if (!this@LocationOnboardingController.isStarted) {
                // start() has not completed yet, handle the result later on the handler
                handler.post(IpTaskRetryRunnable())
                return
            }

            this@LocationOnboardingController.handleIpLocationTaskFinished(task)
        }

        private inner class IpTaskRetryRunnable : Runnable {
            override fun run() {
                this@LocationOnboardingController.handleIpLocationTaskFinished(task)
            }
        }
    }
}

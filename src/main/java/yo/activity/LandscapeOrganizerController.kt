/*
 * Drives the landscape organizer inside the host MainFragment. It adds, shows, hides and removes
 * the organizer fragment, nests a category list and a details card inside it, and turns the
 * organizer's result into location and landscape changes. The organizer's LandscapeViewModel
 * delivers results, dispose requests and card transitions through LiveData, which is observed with
 * the host fragment as lifecycle owner. The category view model reports through listener signals,
 * which are cleared before each rewiring. openLandscapeOrganizer starts the flow and begins busy
 * state, handleLandscapeResult or handleBackPressed ends it, and once onDestroyView clears the
 * host, every path through getHostFragment throws IllegalStateException.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.core.DebugLog
import yo.host.YoHost as YoHostStub
import app.platform.IntentReceiver
import app.core.thread.SubTask as WaitScreenTask
import rs.lib.mp.Analytics
import rs.lib.core.Debug2
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.util.CoreUtils
import yo.app.R
import yo.host.Host
import yo.host.options.GeneralOptions
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.actionmode.LandscapeViewModel
import yo.host.ui.landscape.actionmode2.FragmentTransitionState
import yo.host.ui.landscape.actionmode.model.state.OrganizerResult as Result
import yo.host.ui.landscape.card.LandscapeCardFragment
import yo.host.ui.landscape.category.CategoryItemsViewModel
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.LocationInfoCollection

/**
 * Handles everything around landscape organizer - showing, hiding, transitions between fragments.
 */
class LandscapeOrganizerController(hostFragment: MainFragment?) {
    /**
     * Nullable so onDestroyView can drop the reference; getHostFragment and requireActivity throw
     * once it is null.
     */
    private var hostFragment: MainFragment? = hostFragment

    /**
     * Receives the result Intent built in handleLandscapeResult; it is replaced on each
     * openLandscapeOrganizer call that is not skipped as already open.
     */
    private var finishListener: IntentReceiver? = null

    /**
     * Set when restoreLandscapeOrganizer hides a visible organizer, so restoreIfHidden shows it
     * again exactly once; hideLandscapeOrganizer also clears it.
     */
    var hiddenForRestore = false

    /**
     * Holds a result that arrived before the host app was ready; applyPendingResult replays it,
     * and handleLandscapeResult sets it back to null only once the app is ready.
     */
    var pendingResult: Result? = null
    /**
     * Assigned anew inside the posted runnable each time a landscape switch needs a wait screen,
     * and finished by a later runnable that reads this field.
     */
    lateinit var waitScreenTask: WaitScreenTask

    /**
     * checkNotNull turns a null emission into an IllegalStateException rather than passing null
     * on.
     */
    private val resultObserver = Observer<Result?> {
        handleLandscapeResult(checkNotNull(it))
    }

    /**
     * A true value removes the organizer fragment entirely; false and the hide path are left
     * alone.
     */
    private val visibilityObserver = Observer<Boolean?> {
        if (checkNotNull(it)) {
            removeLandscapeOrganizer()
        }
    }

    /**
     * Each emission stacks a new details card on top of the organizer.
     */
    private val transitionObserver = Observer<FragmentTransitionState> { transition ->
        showLandscapeDetailsFragment(transition)
    }

    /**
     * Observers use the host fragment as lifecycle owner, so they stay registered while the
     * organizer is hidden until removed explicitly. Re-observing with the same observer instances
     * and owner is ignored by LiveData, so repeated calls do not double them.
     */
    private fun observeOrganizerFragment(fragment: Fragment) {
        val vm = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
        vm.getResultLiveData().observe(
            getHostFragment(),
            resultObserver
        )
        vm.getDisposeLiveData().observe(
            getHostFragment(),
            visibilityObserver
        )
        vm.getTransitionLiveData().observe(
            getHostFragment(),
            transitionObserver
        )
        // Clearing before adding keeps a single "more" listener when this runs again after a
        // restore or a reshow.
        vm.getMoreEvents().removeAll()
        vm.getMoreEvents().add(createListener { e: Bundle? ->
            showCategoriesFragment(checkNotNull(e))
        })
    }

    /**
     * Returns quietly when no categories list is nested in the organizer; otherwise rewires its
     * two signals to this controller.
     */
    private fun observeCategoryViewModel() {
        val fragment = getCategoriesFragment() ?: return
        val vm = ViewModelProviders.of(fragment).get(CategoryItemsViewModel::class.java)
        // Both signals are cleared first, because updateOrganizer, restoreLandscapeOrganizer and
        // showCategoriesFragment can each call this on the same view model.
        vm.onLandscapeSelected.removeAll()
        vm.onFinish.removeAll()
        vm.onLandscapeSelected.add(createListener { item: LandscapeViewItem? ->
            selectCategoryInViewModel(checkNotNull(item))
        })
        vm.onFinish.add(createListener { _: Any? ->
            finishViewModel()
        })
    }

    /**
     * Reverses observeOrganizerFragment and does nothing when the organizer fragment is already
     * gone, so it must run before the fragment is removed.
     */
    private fun unobserveViewModel() {
        val fragment = getOrganizerFragment() ?: return
        val vm = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
        vm.getResultLiveData().removeObservers(getHostFragment())
        vm.getDisposeLiveData().removeObservers(getHostFragment())
        vm.getTransitionLiveData().removeObservers(getHostFragment())
        vm.getMoreEvents().removeAll()
    }

    /**
     * Throws both when the host is cleared and when the host is not attached to an activity.
     */
    private fun requireActivity(): Activity {
        return hostFragment?.activity ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * The categories list lives in the organizer's child fragment manager, so a missing organizer
     * means no list.
     */
    private fun getCategoriesFragment(): LandscapeCategoryItemsFragment? {
        val organizerFragment = getOrganizerFragment() ?: return null
        return organizerFragment.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoryItemsFragment?
    }

    private fun getHostFragment(): MainFragment {
        return hostFragment ?: throw IllegalStateException("Required value was null.")
    }

    private fun getOrganizerFragment(): LandscapeOrganizerFragment? {
        return getHostFragment().childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    /**
     * Scoped to the organizer fragment, so lookups here return the same instance for as long as
     * that fragment lives.
     */
    private fun getOrganizerViewModel(): LandscapeViewModel? {
        val ff = getOrganizerFragment() ?: return null
        return ViewModelProviders.of(ff).get(LandscapeViewModel::class.java)
    }

    private fun hideLandscapeOrganizer() {
        // The flag and the screen name are reset before the visibility check, so they change even
        // when nothing is hidden.
        hiddenForRestore = false
        Host.geti().activityTracker.getScreenTracker().setCurrentScreen(requireActivity(), null)
        val fm = getHostFragment().childFragmentManager
        val fragment = fm.findFragmentById(R.id.landscape_organizer_container)
        if (fragment?.isVisible != true) return
        // commitAllowingStateLoss lets the hide go through even after the host's state has been
        // saved.
        fm.beginTransaction().hide(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss()
        val vm = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
        // Only result observers are dropped; dispose and transition observers and the "more"
        // listener stay attached.
        vm.getResultLiveData().removeObservers(getHostFragment())
    }

    private fun finishViewModel() {
        val vm = getOrganizerViewModel()
        vm?.finish()
    }

    /**
     * Shows the landscape organizer fragment, creating it when it is missing or has to be recreated.
     */
    private fun showLandscapeOrganizer(args: Bundle) {
        DebugLog.debug(TAG, "showLandscapeOrganizer")
        Host.geti().activityTracker.getScreenTracker().setCurrentScreen(requireActivity(), "Landscape Organizer")
        val fm = getHostFragment().childFragmentManager

        // An existing fragment is reused unless its view model reports that the new params need a
        // reload. In that case it is removed synchronously and a fresh one is added below.
        var fragment = fm.findFragmentById(R.id.landscape_organizer_container)
        var updated = false

        if (fragment != null) {
            val params = LandscapeOrganizerParams.fromBundle(args)
            val vm = ViewModelProviders.of(fragment).get(LandscapeViewModel::class.java)
            updated = vm.shouldReload(params)
        }

        if (updated && fragment != null) {
            removeLandscapeOrganizer()
            fragment = null
        }
        if (fragment == null) {
            val organizerFragment = LandscapeOrganizerFragment()
            // Defaults to false when the host, view controller or GDPR controller is null.
            val isPersonalizedAds = hostFragment?.viewController?.gdprController?.isPersonalizedAdsEnabled() ?: false
            args.putBoolean("enable_personalized_ads", isPersonalizedAds)
            organizerFragment.arguments = args

            // observe the organizer's view model once the fragment is attached
            organizerFragment.attachedSignal.add(createListener { _: Fragment? ->
                observeOrganizerFragment(organizerFragment)
            })

            // Plain commit, unlike the hide path, so this add throws if the host state has already
            // been saved.
            val transaction = fm.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.add(R.id.landscape_organizer_container, organizerFragment)
            transaction.commit()
        } else {
            // Reuse path: re-observe first, then push the new arguments and show the fragment.
            observeOrganizerFragment(fragment)
            updateOrganizer(args)
        }
    }

    /**
     * A null bundle, as passed by restoreIfHidden, shows the organizer without changing its
     * arguments.
     */
    private fun updateOrganizer(bundle: Bundle?) {
        val organizerFragment = getOrganizerFragment() ?: return

        if (bundle != null) {
            val vm = ViewModelProviders.of(organizerFragment).get(LandscapeViewModel::class.java)
            vm.onArgumentsChanged(bundle)
        }
        if (getCategoriesFragment() != null) {
            observeCategoryViewModel()
        }
        val transaction = getHostFragment().childFragmentManager.beginTransaction()
        transaction.show(organizerFragment)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    private fun showCategoriesFragment(bundle: Bundle) {
        // replace swaps out any categories list already in the slot rather than stacking a second
        // one.
        val categoriesFragment = LandscapeCategoryItemsFragment()
        categoriesFragment.arguments = bundle
        val transaction = (getOrganizerFragment() ?: throw IllegalStateException("Required value was null.")).childFragmentManager.beginTransaction()
        transaction.replace(R.id.landscape_categories_fragment, categoriesFragment)
        transaction.commitAllowingStateLoss()
        observeCategoryViewModel()
    }

    private fun selectCategoryInViewModel(category: LandscapeViewItem) {
        // Forwards the list's choice to the organizer view model and throws if the organizer has
        // been removed.
        val organizerViewModel = ViewModelProviders.of(getOrganizerFragment() ?: throw IllegalStateException("Required value was null.")).get(LandscapeViewModel::class.java)
        organizerViewModel.selectLandscapeItem(category)
    }

    private fun showLandscapeDetailsFragment(transitionState: FragmentTransitionState) {
        val fragment = LandscapeCardFragment()
        fragment.arguments = transitionState.args
        val transaction = getHostFragment().childFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.add(R.id.landscape_organizer_container, fragment)
        // Added to the back stack under this name so a back press pops the card and reveals the
        // organizer again.
        transaction.addToBackStack("LandscapeDetailsFragment")
        transaction.commit()
    }

    fun onDestroyView() {
        DebugLog.debug(TAG, "onDestroyView")
        // Observers are removed while the host is still set, since unobserveViewModel needs it as
        // the owner.
        unobserveViewModel()
        hostFragment = null
    }

    fun restoreIfHidden() {
        if (hiddenForRestore) {
            updateOrganizer(null)
            hiddenForRestore = false
        }
    }

    /**
     * Unobserving comes first because it locates the view model through the fragment being
     * removed. commitNow empties the container synchronously, which lets showLandscapeOrganizer
     * add a replacement right after.
     */
    fun removeLandscapeOrganizer() {
        DebugLog.warn(TAG, "removeLandscapeOrganizer")
        if (getOrganizerFragment() == null) {
            return
        }
        unobserveViewModel()
        val transaction = getHostFragment().childFragmentManager.beginTransaction()
        transaction.remove(getOrganizerFragment() ?: throw IllegalStateException("Required value was null."))
        transaction.commitNow()
    }

    fun applyPendingResult() {
        // Does not clear pendingResult itself; handleLandscapeResult does that, or stores the
        // result again if the app is still not ready.
        val pendingResult = this.pendingResult
        if (pendingResult != null) {
            handleLandscapeResult(pendingResult)
        }
    }

    /**
     * Re-attaches observers after the host is rebuilt. A visible organizer is hidden and flagged,
     * so restoreIfHidden can show it later.
     */
    fun restoreLandscapeOrganizer() {
        val fragment = getOrganizerFragment()
        if (fragment != null) {
            observeOrganizerFragment(fragment)
            if (!fragment.isHidden) {
                if (Debug2.isDebug) {
                    Toast.makeText(requireActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                val transaction = getHostFragment().childFragmentManager.beginTransaction()
                transaction.hide(fragment)
                transaction.commitAllowingStateLoss()
                hiddenForRestore = true
            }
        }
        if (getCategoriesFragment() != null) {
            observeCategoryViewModel()
        }
    }

    private fun handleLandscapeResult(result: Result) {
        // Hiding and, for modified, unlocked or deleted results, full removal happen before the
        // readiness check. As a result, a deferred result still closes the screen at once.
        hideLandscapeOrganizer()
        if (result.isModified || result.isUnlocked || result.isDeleted) {
            removeLandscapeOrganizer()
        }

        if (!getHostFragment().isAppReady()) {
            pendingResult = result
            return
        }
        pendingResult = null
        getHostFragment().endBusy()

        // The values read below come back out of this Intent, the same one handed to
        // finishListener.
        val data = Intent()
        result.writeTo(data)
        finishListener?.onIntent(data)

        // A result code of 11 opens the subscription page and skips every location and landscape
        // change below.
        if (result.resultCode == 11) {
            getHostFragment().openSubscriptionPage(1)
            return
        }

        val selectedLandscapeId = data.getStringExtra("selectedLandscapeId")
        val landscapeModified = data.getBooleanExtra("extra_landscape_modified", false)
        DebugLog.info(TAG, "onLandscapeOrganizerFinish: selectedLandscapeId=%s", selectedLandscapeId)
        val unlocked = data.getBooleanExtra("extra_landscape_unlocked", false)
        val landscapeName = data.getStringExtra("extra_landscape_name")
        val attachableAppController = getHostFragment().app
        val controller = attachableAppController.model
        // Without a current location the method stops here, after finishListener has already been
        // called.
        val c = controller.getLocation() ?: return
        val locationManager = c.locationManager
        var isCurrentGeo = false
        // The select-to-geo flag only counts when the location is the main geo location; otherwise
        // isCurrentGeo stays false.
        if (c.isMainGeoLocation) {
            isCurrentGeo = data.getBooleanExtra("extra_select_to_geo_location", false)
        }
        var selectedLandscapeItemId = selectedLandscapeId
        // With no explicit selection, the landscape currently mapped to the main location id is
        // used. It may still be null, and in that case nothing is posted below.
        if (selectedLandscapeId == null && c.mainId != null) {
            selectedLandscapeItemId = Host.geti().organizerStrings.getLandscapeIdForLocation(c.mainId!!)
        }
        // Throws when the main id cannot be resolved to a city id.
        val cityId = locationManager.resolveCityId(c.mainId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationInfoCollection.geti().get(cityId)
        // For the current geo location, the city keeps "#global" and the geo location info carries
        // the chosen landscape. Otherwise the city gets the chosen id directly.
        if (isCurrentGeo) {
            val geoInfo = locationManager.geoLocationInfo
            info.setLandscapeId("#global")
            geoInfo.setLandscape(selectedLandscapeItemId)
        } else {
            info.setLandscapeId(selectedLandscapeItemId)
        }
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
        if (selectedLandscapeItemId != null) {
            // Maps the selected item to the concrete landscape id that is compared with the
            // landscape shown on stage.
            val landscapeId = Host.geti().organizerStrings.resolveRandomId(selectedLandscapeItemId) as String
            GeneralOptions.markLandscapeSelected()
            if (landscapeModified) {
                var landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId)
                if(landscapeInfo != null) {
                    landscapeInfo.isReloadPending = true
                }
            }
            // Runs on the app thread and does nothing if the app controller is disposing by then.
            attachableAppController.getThreadController().post(object : RsRunnable {
                override fun run() {
                    if (attachableAppController.isDisposing()) {
                        return
                    }

                    // A wait screen appears only on a switch or a modification. For example, the
                    // same id with landscapeModified false adds no task.
                    if (!CoreUtils.equal(attachableAppController.stageHolder.sceneView.yostage.landscape.info.id, landscapeId) || landscapeModified) {
                        waitScreenTask = WaitScreenTask()
                        waitScreenTask.start()
                        attachableAppController.mainController.overlay.addTask(waitScreenTask, true)
                        // Finishing is posted to the main thread and then back to the app thread,
                        // so done runs only after work already queued ahead of it on both threads.
                        YoHostStub.geti().mainThreadController.post {
                            attachableAppController.getThreadController().post(object : RsRunnable {
                                override fun run() {
                                    if (attachableAppController.isDisposing()) {
                                        return
                                    }
                                    waitScreenTask.done()
                                }
                            })
                        }
                    }
                }
            })
        }
        if (unlocked) {
            // A missing landscape name formats as an empty string.
            Toast.makeText(requireActivity(), LocaleManager.format("Landscape \"{0}\" unlocked.", landscapeName ?: ""), Toast.LENGTH_LONG).show()
        } else {
            // Not unlocked: an interstitial is shown only when no guide is currently active.
            if (getHostFragment().guideController.getCurrentGuide() == null) {
                getHostFragment().showInterstitial()
            }
        }
    }


    /**
     * Handles a back press while the landscape organizer is visible.
     * Returns true if the press was consumed.
     */
    fun handleBackPressed(): Boolean {
        // Returns false, leaving the back press to the caller, when the organizer is missing or
        // not visible.
        val organizerFragment = getOrganizerFragment() ?: return false
        if (!organizerFragment.isVisible) return false

        // An open categories list is closed first and consumes the press.
        val categoriesFragment = getCategoriesFragment()
        if (categoriesFragment != null) {
            val transaction = organizerFragment.childFragmentManager.beginTransaction()
            transaction.remove(categoriesFragment)
            transaction.commitAllowingStateLoss()
            return true
        }
        val vm = ViewModelProviders.of(organizerFragment).get(LandscapeViewModel::class.java)
        val resultLiveData = vm.getResultLiveData()

        CoreUtils.assertTrue(resultLiveData.hasActiveObservers(), "No result observers active!")

        // The fragment gets the press only while result observers are active; it consumes it by
        // returning true.
        if (resultLiveData.hasActiveObservers()) {
            if (organizerFragment.onBackPressed()) {
                return true
            }
        }
        // Otherwise busy state ends and the organizer is hidden, yet false is still returned.
        getHostFragment().endBusy()
        hideLandscapeOrganizer()
        return false
    }

    /**
     * Opens the landscape organizer screen.
     */
    fun openLandscapeOrganizer(params: Bundle?, finishListener: IntentReceiver?) {
        DebugLog.debug(TAG, "openLandscapeOrganizer")
        val organizerFragment = getOrganizerFragment()
        // A visible organizer returns early, keeping the old finishListener and busy state; a
        // hidden or absent one continues.
        if (organizerFragment != null && !organizerFragment.isHidden) {
            DebugLog.warn(TAG, "openLandscapeOrganizer: skipping. Already opened!")
            return
        }
        this.finishListener = finishListener
        Analytics.logEvent("open_landscape_organizer", null as String?)
        val controller = Host.geti().model

        val locationManager = controller.getLocationManager()
        val selectedLandscapeId = Host.geti().organizerStrings.getLandscapeIdForLocation(locationManager.selectedId)

        val args = Bundle()
        args.putString("selectedLandscapeId", selectedLandscapeId)

        // putAll runs after the default, so a selectedLandscapeId in params overrides the one
        // derived from the location.
        if (params != null) {
            args.putAll(params)
        }
        // Paired with endBusy in handleLandscapeResult or handleBackPressed.
        getHostFragment().beginBusy()
        showLandscapeOrganizer(args)
    }

    private fun <T> createListener(block: (T) -> Unit) = Listener<T> { block(it) }

    companion object {
        private const val TAG = "LandscapeOrganizerController"
    }
}

/*
 * Presents a paid-feature dialog for a landscape that can be tried before it is bought. The
 * message combines the localized landscape name with full-version and trial wording. The dialog
 * shows the landscape's image and its trial-day counter. The guide finishes when the dialog's
 * finish signal fires, but only if the guide is still running by then.
 */
package yo.activity.guide

import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import yo.host.ratedialog.PaidFeatureDialog
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

class TrialLandscapeGuide(host: GuideHost, private val landscapeId: String, flags: Int) : LandscapeGuideBase(host) {

    override fun onStart() {
        val info = LandscapeInfoCollection.geti().get(landscapeId) as LandscapeInfo
        val manifest = info.manifest
        val localizedName = manifest.name
        val localizedNameTranslated = LocaleManager.getString(localizedName)
        val message = LocaleManager.getFormattedString("\"{0}\" landscape is a part of Full Version.", localizedNameTranslated) + " " + LocaleManager.getString("However, you can try it now.")
        val fragment = controller.fragment
        val activity = fragment.activity
        var dialog: PaidFeatureDialog? = PaidFeatureDialog(activity, localizedNameTranslated, message, 1)
        dialog?.addButtonText = LocaleManager.getString("Unlock landscape")
        dialog?.fullVersionDescription = LocaleManager.getString("All the landscapes available in Full Version of YoWindow")
        dialog?.showNotNow = false
        dialog?.setImageResId(manifest.drawableId)
        dialog?.setTrialDays(info.trialDaysCounter)
        dialog?.show(NoOpRunnable)
        // The listener is attached after show(). The isRunning check keeps a signal that arrives
        // after the guide has stopped from calling finish() a second time.
        dialog?.finishSignal?.addOnce(object : Listener<Event> {
            override fun onEvent(e: Event?) {
                if (!this@TrialLandscapeGuide.isRunning) {
                    return
                }
                finish()
            }
        })
    }

    /**
     * Passed to show() as its callback, so nothing extra runs when it is invoked.
     */
    private object NoOpRunnable : Runnable {
        override fun run() {}
    }
}

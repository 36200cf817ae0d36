/*
 * Shows a new-feature dialog offering one landscape. The title is the localized manifest name
 * found by landscape id, and Open switches the app to that landscape. Cancelling finishes the
 * guide. Dismissal records the id as seen in offer options and logs an analytics event.
 */
package yo.activity.guide

import rs.lib.mp.Analytics
import rs.lib.mp.locale.LocaleManager
import yo.host.options.OfferOptions
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

class NewLandscapeGuide(host: GuideHost, private val landscapeId: String, imageResId: Int) : NewFeatureDialog(host) {
    init {
        setImageResId(imageResId)
        // The cast throws if the lookup does not yield a LandscapeInfo for this id.
        val info = LandscapeInfoCollection.geti().get(landscapeId) as LandscapeInfo
        val name = info.manifest.name
        setTitle(LocaleManager.getString(name))
        setSummary(LocaleManager.getString("New landscape"))
        setButtonText(LocaleManager.getString("Open"))
    }

    override fun onOk() {
        val app = controller.fragment.app
        app.setLandscape(landscapeId, false)
    }

    override fun onCancelled() {
        finish()
    }

    override fun onDismissed() {
        OfferOptions.markFeatureSeen(landscapeId)
        Analytics.event("new_landscape_offered")
    }
}

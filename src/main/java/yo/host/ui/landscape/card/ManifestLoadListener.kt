/*
 * Reacts to a landscape manifest load finishing: on success it passes the loaded landscape's info
 * to the card fragment, then drops the fragment's task reference.
 */
package yo.host.ui.landscape.card

import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask

class ManifestLoadListener internal constructor(private val task: LandscapeManifestLoadTask,
                                                private val fragment: LandscapeCardFragment) : Listener<Event> {
    override fun onEvent(event: Event) {
        if (this.task.isSuccess) {
            val info = LandscapeInfoCollection.geti().get(fragment.landscapeItem.landscapeId)
            if (info != null) {
                fragment.handleInfoEvent(info)
            }
        }
        // Cleared whether or not the load succeeded, so the fragment never keeps a finished task.
        fragment.loadTask = null
    }

}

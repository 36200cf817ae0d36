/*
 * Inflates its layout and sets the top text to the localised string. The log tag is set in init,
 * so it is in place before any lifecycle call.
 */
package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.base.BaseFragment
import rs.lib.mp.locale.LocaleManager
import yo.app.R

/**
 * Onboarding screen shown while the location is being found, by GPS or by IP.
 */
class LocationFragment : BaseFragment() {
    init {
        setLogTag("LocationFragment")
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // attachToRoot is false because the view is returned to the caller rather than added to
        // container here.
        val view = inflater.inflate(R.layout.location_fragment, container, false)
        // The !! throws at once if the layout has no top_text view.
        view.findViewById<TextView>(R.id.top_text)!!.text = LocaleManager.getString("Detecting your location...")
        return view
    }

    /**
     * Never reused; the controller creates a new instance for this step.
     */
    override fun isReusable(): Boolean {
        return false
    }
}

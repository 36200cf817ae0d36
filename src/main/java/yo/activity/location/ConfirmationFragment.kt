/*
 * Builds the screen that asks the user to confirm a location found by IP lookup. It takes the
 * onboarding controller from the hosting MainActivity. It titles the screen with the city resolved
 * from the controller's IP location. Yes is wired to onConfirmationOk and No to onConfirmationNo.
 */
package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import rs.lib.mp.locale.LocaleManager
import yo.activity.MainActivity
import yo.app.R
import app.ui.base.BaseFragment
import yo.lib.model.location.LocationInfoCollection

class ConfirmationFragment : BaseFragment() {
    init {
        setLogTag("ConfirmationFragment")
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)

        val baseActivity = activity as MainActivity
        // The cast throws if this fragment is attached to any activity other than MainActivity.
        val controller = baseActivity.loadContent()

        val rightButton = view.findViewById<Button>(R.id.right_button)!!
        rightButton.isActivated = true
        rightButton.text = LocaleManager.getString("Yes")
        rightButton.setOnClickListener(ConfirmClickListener(controller))
        val leftButton = view.findViewById<Button>(R.id.left_button)!!
        leftButton.text = LocaleManager.getString("No")
        leftButton.setOnClickListener(DeclineClickListener(controller))
        val topText = view.findViewById<TextView>(R.id.top_text)!!

        // The controller shows this fragment only after checking that an IP location is set, so a
        // null here is a hard error rather than an empty title.
        val info = controller.ipLocationInfo ?: throw NullPointerException("ipLocationInfo is null")
        // The title comes from the collection entry for the id returned by resolveCityId, not from
        // the IP location object itself.
        val cityInfo = LocationInfoCollection.geti()[info.resolveCityId()]
        topText.text = cityInfo.formatTitle()
        val bottomText = view.findViewById<TextView>(R.id.bottom_text)!!
        bottomText.text = LocaleManager.getString("Is this your location?")
        return view
    }

    /**
     * Not reusable, and the controller creates a new ConfirmationFragment each time it shows this
     * screen.
     */
    override fun isReusable(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class ConfirmClickListener(private val controller: LocationOnboardingController) : View.OnClickListener {
        override fun onClick(v: View) {
            controller.onConfirmationOk()
        }
    }

    private class DeclineClickListener(private val controller: LocationOnboardingController) : View.OnClickListener {
        override fun onClick(v: View) {
            controller.onConfirmationNo()
        }
    }
}

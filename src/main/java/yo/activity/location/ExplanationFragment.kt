/*
 * Shows the explanation screen that comes before the location permission request, with localized
 * texts and a Next button. Next forwards to the onboarding controller taken from MainActivity, and
 * the controller then issues the permission request.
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

class ExplanationFragment : BaseFragment() {
    init {
        setLogTag("ExplanationFragment")
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val nextButton = view.findViewById<Button>(R.id.button)!!
        nextButton.text = LocaleManager.getString("Next")
        // The controller is fetched on each click instead of being stored. onExplanationNext
        // ignores repeat taps while a request is outstanding.
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as MainActivity).loadContent().onExplanationNext()
            }
        })

        val topText = view.findViewById<TextView>(R.id.top_text)!!
        topText.text = LocaleManager.getString("Allow YoWindow to access your location")

        val bottomText = view.findViewById<TextView>(R.id.bottom_text)!!
        bottomText.text = LocaleManager.getString("Get accurate weather forecast right for your location.")
        return view
    }

    /**
     * Not reusable. createOnboardingFragment builds a fresh instance on API 23 and later.
     */
    override fun isReusable(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

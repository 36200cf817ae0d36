/*
 * Shows the sky eraser's welcome screen with one choice. The screen has a prompt made from two
 * localized sentences and a single button. That button calls startManualEraser, inherited from
 * BaseEraserFragment.
 */
package app.landscape.edit

import android.view.View
import android.widget.Button
import android.widget.TextView
import rs.lib.mp.locale.LocaleManager
import yo.app.R

class EraseChoiceFragment : BaseEraserFragment("EraseChoiceFragment") {
    override fun getLayoutId(): Int {
        return R.layout.photo_welcome_fragment
    }

    override fun bindViews(rootView: View) {
        val labelPrompt = rootView.requireViewById<TextView>(R.id.label_prompt)
        var text = LocaleManager.getString("Do you want the sky to reflect the weather?")
        // The two sentences are joined with a space so that they read as one prompt in a single
        // label.
        text += " " + LocaleManager.getString("Erase the sky - we will replace it with YoWindow Sky")
        labelPrompt.text = text
        val finishButton = rootView.findViewById<View>(R.id.next) as Button
        finishButton.text = LocaleManager.getString("Erase the sky")
        finishButton.setOnClickListener { v -> startManualEraser() }
    }
}

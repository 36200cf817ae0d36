/*
 * Shows a rate-the-app dialog in one of two modes, chosen by the "five_star_trick" app setting. In
 * one mode a plain button opens the store page. In the other a rating bar sends a full rating to
 * the store page and any lower rating to the report sender's rate-later flow. show must run before
 * onClick, because it assigns the lateinit dialog. A Timer built with 1000 starts once the dialog
 * is visible and marks the rate offer as seen when it fires; cancelling the dialog stops it, and
 * dispose detaches the listener and stops it.
 */
package yo.host.ratedialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.Analytics
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.time.Timer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.YoHost
import yo.host.options.GeneralOptions
import yo.host.options.OfferOptions

class FiveStarDialog(private val myFragment: MainFragment) : DialogInterface.OnClickListener {
    private lateinit var dialog: AlertDialog
    /**
     * Minimum rating that counts as a full rating: 5.0 opens the store page, while 4.5 or lower
     * goes to showRateLater.
     */
    private val starThreshold = 5
    private val timer = Timer(1000)
    private val timerListener = TimerListener()

    init {
        timer.signal.add(timerListener)
    }

    /**
     * Marks the rate offer as seen when the timer fires.
     */
    private class TimerListener : Listener<Event> {
        override fun onEvent(e: Event?) {
            OfferOptions.INSTANCE.markRateSeen()
        }
    }

    private val rateClickListener = object:View.OnClickListener {
        override fun onClick(v: View) {
            GeneralOptions.markRateClicked()
            myFragment.openStorePage()
        }
    }

    /**
     * Dismisses the dialog created in show; calling this before show throws, because dialog is
     * still uninitialized.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private val mainActivity: MainActivity
        get() = myFragment.mainActivity

    /**
     * Detaches the listener before stopping the timer, so no late signal marks the offer as seen.
     */
    fun dispose() {
        timer.signal.removeListener(timerListener)
        timer.stop()
    }

    @SuppressLint("InflateParams")
    fun show() {
        Analytics.event("show_rate_five_star")
        // True selects the rating-bar mode, where the title shows the prompt and the rate button
        // is hidden; false selects the button mode, where the title and rating bar are hidden.
        val isHardResponseEnabled = YoHost.getInstance().appSettings.getOption("five_star_trick")
        val dialogBuilder = AlertDialog.Builder(mainActivity!!)
        val layoutInflater = LayoutInflater.from(mainActivity)
        val view = layoutInflater.inflate(R.layout.five_star_dialog_layout, null)
        val titleView = view.findViewById<TextView>(R.id.title)!!
        titleView.visibility = if (isHardResponseEnabled) View.VISIBLE else View.GONE

        val rateButton = view.findViewById<Button>(R.id.rate_button)!!
        if (!isHardResponseEnabled) {
            rateButton.text = LocaleManager.getString("Rate YoWindow")
            rateButton.setOnClickListener(rateClickListener)
        } else {
            titleView.text = LocaleManager.getString("Rate YoWindow")
            rateButton.visibility = View.GONE
        }
        val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)!!
        if (isHardResponseEnabled) {
            ratingBar.setOnRatingBarChangeListener(object:RatingBar.OnRatingBarChangeListener {
                override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                    // Checked against the threshold on every rating change, whatever the value of
                    // fromUser, so the first change decides the outcome.
                    if (rating >= starThreshold) {
                        GeneralOptions.markRateClicked()
                        myFragment.openStorePage()
                    } else {
                        myFragment.reportSender!!.showRateLater()
                    }
                    // Both branches close the dialog and mark the offer seen right away, without
                    // waiting for the timer.
                    dialog.dismiss()
                    OfferOptions.INSTANCE.markRateSeen()
                }
            })
            ratingBar.visibility = View.VISIBLE
        } else {
            ratingBar.visibility = View.GONE
        }


        val textThanks = LocaleManager.getString("Thank you!") + " :-)"
        val textThanksView = view.findViewById<TextView>(R.id.text_thanks)!!
        textThanksView.text = textThanks

        dialogBuilder.setView(view)
        // Stopping the timer on cancel means a dialog dismissed by back or an outside touch before
        // the timer fires does not mark the offer as seen.
        dialogBuilder.setOnCancelListener(object:DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface) {
                timer.stop()
            }
        })
        dialog = dialogBuilder.create()
        dialog.show()
        // Started only after the dialog is showing, so the timer counts from the moment it becomes
        // visible.
        timer.start()
    }

    companion object {

    }


}

/*
 * Shows one landscape's card inside its host activity and returns the outcome as that activity's
 * result. The item arrives in the arguments built by createArguments or createIntent. Both child
 * sections are added only on a fresh start. A remote landscape also starts a manifest load whose
 * new info goes through handleInfoEvent to the card section. Every button leaves through
 * finishWith, and an edit round trip through ValdeRoActivity leaves only when that activity
 * reports an update. A load still running is cancelled on back press and on destroy.
 */
package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.ui.text.ViewVisibilityKt.setVisibleOrGone
import com.squareup.picasso.Picasso
import rs.lib.mp.locale.LocaleManager
import yo.app.R
import yo.host.ui.landscape.actionmode3.LandscapeDeleter
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.valdero.activity.ValdeRoActivity

/**
 * A landscape's card: its picture (CardFragment) above its likes and downloads
 * (ServerInfoFragment). A remote landscape's manifest is loaded again, so the card shows its
 * current info. Select hands the landscape back (data and item); the user's own landscapes can
 * also be edited (result 12) and deleted (result 11).
 */
class LandscapeCardFragment : Fragment() {
    lateinit var landscapeItem: LandscapeViewItem
    var loadTask: LandscapeManifestLoadTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkNotNull makes a missing item fail here at creation rather than later; the item is
        // the one createArguments put under EXTRA_ITEM.
        landscapeItem = checkNotNull(requireArguments().getParcelable(EXTRA_ITEM))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_card_fragment, container, false)
        // After a restore the child fragment manager already holds both sections, and adding them
        // again would stack duplicates.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.card_section, CardFragment.newInstance(landscapeItem))
                .add(R.id.server_info_section, ServerInfoFragment.newInstance(landscapeItem))
                .commit()
        }
        // A rebuilt view on the same instance finds loadTask set and starts no second load; local
        // landscapes are not reloaded at all.
        if (loadTask == null && LandscapeInfo.isRemote(landscapeItem.landscapeId)) {
            val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
            // The listener is registered before start(), so it is in place whenever the task
            // finishes.
            task.onFinishSignal.add(ManifestLoadListener(task, this))
            loadTask = task
            task.start()
        }
        // The item's isSelectable flag decides whether Edit and Delete are shown; Select stays
        // visible in every case.
        val own = landscapeItem.isSelectable
        button(view, R.id.select_button, "Select") {
            // The landscape id goes back as the intent's data URI, and finishWith adds the item
            // itself.
            finishWith(Activity.RESULT_OK, Intent().setData(Uri.parse(landscapeItem.landscapeId)))
        }
        setVisibleOrGone(button(view, R.id.edit_button, "Edit") {
            // The editor opens on the same id; its answer comes back in onActivityResult under
            // EDIT_REQUEST.
            startActivityForResult(Intent(activity, ValdeRoActivity::class.java).setData(Uri.parse(landscapeItem.landscapeId)), EDIT_REQUEST)
        }, own)
        setVisibleOrGone(button(view, R.id.delete_button, "Delete") {
            // The activity ends only when the deleter returns true; on false the card stays open.
            if (LandscapeDeleter(Picasso.get()).deleteLandscape(landscapeItem)) finishWith(RESULT_DELETED, Intent())
        }, own)
        return view
    }

    /**
     * Finds the button, labels it through LocaleManager and wires the click, then returns it so
     * callers can pass it to setVisibleOrGone; the !! fails fast if the layout lacks the id.
     */
    private fun button(view: View, id: Int, label: String, onClick: () -> Unit): Button {
        val button = view.findViewById<Button>(id)!!
        button.text = LocaleManager.getString(label)
        button.setOnClickListener { onClick() }
        return button
    }

    /**
     * Whatever the result code, the item leaves under EXTRA_ITEM, so the caller reads it back with
     * the same key.
     */
    private fun finishWith(resultCode: Int, data: Intent) {
        val activity = requireActivity()
        activity.setResult(resultCode, data.putExtra(EXTRA_ITEM, landscapeItem))
        activity.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result 12 is sent only when the editor returned OK and set param_landscape_updated to
        // true; a cancel, a missing extra or null data leaves the card open.
        if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK && data?.getBooleanExtra("param_landscape_updated", false) == true) {
            finishWith(RESULT_CHANGED, Intent())
        }
    }

    fun handleInfoEvent(info: LandscapeInfo) {
        // The new info is stored in the item first, then the card section is told to refresh; the
        // nullable cast skips a section that is not there.
        landscapeItem.info = info
        (childFragmentManager.findFragmentById(R.id.card_section) as CardFragment?)?.refreshCard()
    }

    /** Stops a manifest load still running; the back press itself is left to the activity. */
    fun handleBackPressed(): Boolean {
        loadTask?.cancel()
        return false
    }

    override fun onDestroy() {
        // The manifest load is cancelled together with the fragment.
        loadTask?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * EDIT_REQUEST is the request code of the editor round trip; 11 and 12 are the result
         * codes for delete and change, apart from RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        private const val EXTRA_ITEM = "item"
        private const val EDIT_REQUEST = 1
        private const val RESULT_DELETED = 11
        private const val RESULT_CHANGED = 12

        /**
         * locationName, isGeoLocation and bindingProp are stored under their own keys but never
         * read in this fragment; only the item is read back, in onCreate.
         */
        fun createArguments(locationName: String?, isGeoLocation: Boolean, item: LandscapeViewItem, bindingProp: Int): Bundle {
            val args = Bundle()
            args.putString("locationName", locationName)
            args.putBoolean("isGeoLocation", isGeoLocation)
            args.putParcelable(EXTRA_ITEM, item)
            args.putInt("bindingProp", bindingProp)
            return args
        }

        /**
         * Puts the same bundle on an intent as extras, with bindingProp 0 when it is omitted.
         */
        fun createIntent(locationName: String?, isGeoLocation: Boolean, item: LandscapeViewItem, bindingProp: Int = 0): Intent {
            return Intent().putExtras(createArguments(locationName, isGeoLocation, item, bindingProp))
        }
    }
}

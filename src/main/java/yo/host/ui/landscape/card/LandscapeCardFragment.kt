package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import yo.app.R
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask

/**
 * A landscape's card: its picture (CardFragment) above its likes and downloads
 * (ServerInfoFragment). A remote landscape's manifest is loaded again, so the card shows its
 * current info.
 */
class LandscapeCardFragment : Fragment() {
    lateinit var landscapeItem: LandscapeViewItem
    var loadTask: LandscapeManifestLoadTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        landscapeItem = checkNotNull(requireArguments().getParcelable(EXTRA_ITEM))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_card_fragment, container, false)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.card_section, CardFragment.newInstance(landscapeItem))
                .add(R.id.server_info_section, ServerInfoFragment.newInstance(landscapeItem))
                .commit()
        }
        if (loadTask == null && LandscapeInfo.isRemote(landscapeItem.landscapeId)) {
            val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
            task.onFinishSignal.add(ManifestLoadListener(task, this))
            loadTask = task
            task.start()
        }
        return view
    }

    fun handleInfoEvent(info: LandscapeInfo) {
        landscapeItem.info = info
        (childFragmentManager.findFragmentById(R.id.card_section) as CardFragment?)?.refreshCard()
    }

    /** Stops a manifest load still running; the back press itself is left to the activity. */
    fun handleBackPressed(): Boolean {
        loadTask?.cancel()
        return false
    }

    override fun onDestroy() {
        loadTask?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ITEM = "item"

        fun createArguments(locationName: String?, isGeoLocation: Boolean, item: LandscapeViewItem, bindingProp: Int): Bundle {
            val args = Bundle()
            args.putString("locationName", locationName)
            args.putBoolean("isGeoLocation", isGeoLocation)
            args.putParcelable(EXTRA_ITEM, item)
            args.putInt("bindingProp", bindingProp)
            return args
        }

        fun createIntent(locationName: String?, isGeoLocation: Boolean, item: LandscapeViewItem, bindingProp: Int = 0): Intent {
            return Intent().putExtras(createArguments(locationName, isGeoLocation, item, bindingProp))
        }
    }
}

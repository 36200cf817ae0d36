/*
 * Shows a landscape's server-side likes and downloads counts on its card and lets the user like or
 * unlike it. The LandscapeViewItem arrives in the arguments bundle, and each read of resolveItem
 * attaches the cached LandscapeInfo from LandscapeInfoCollection, creating and storing one if
 * absent. When the view is built, loadServerInfo fetches server info on an IO thread, stores it in
 * that LandscapeInfo and binds both counts. Toggling the like button starts a second job that
 * sends like or dislike and rebinds. Each job is guarded by check so only one of each runs at a
 * time, and both are cancelled in onDestroyView.
 */
package yo.host.ui.landscape.card

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import app.errors.ExceptionHandlers
import app.common.util.view.ext.setVisibleOrGone
import app.ui.base.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.util.CountFormatter
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.landscape.api.common.LandscapeWebClient
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo

class ServerInfoFragment : BaseFragment() {
    companion object {

        /**
         * The item is stored as a parcelable argument so Android restores it with the fragment;
         * resolveItem reads it back under the same "item" key.
         */
        fun newInstance(item: LandscapeViewItem): ServerInfoFragment {
            val result = ServerInfoFragment()
            val args = Bundle()
            args.putParcelable("item", item)
            result.arguments = args
            return result
        }
    }

    private lateinit var rootView: ViewGroup
    /**
     * Non-null while a like or dislike request is running; onLikeChanged refuses to start another.
     */
    private var likeJob: Job? = null
    /**
     * Non-null while the server info fetch runs; cleared when it finishes or the view is
     * destroyed.
     */
    private var loadJob: Job? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(yo.app.R.layout.landscape_card_server_info_fragment, container, false) as ViewGroup
        // Hidden up front unless server info is already cached and the landscape is not native;
        // bindDownloads re-evaluates this after the fetch.
        downloadsSection.setVisibleOrGone(isServerInfoAvailable)
        loadServerInfo()
        return rootView
    }

    /**
     * Throws if the fragment was created without the "item" argument; every access also sets
     * item.info, so callers can read it straight away.
     */
    private val resolveItem: LandscapeViewItem
        get() {
            val item: LandscapeViewItem = arguments?.getParcelable("item")
                ?: throw IllegalStateException("Required value was null.")
            var info = LandscapeInfoCollection.geti().get(item.landscapeId)
            if (info == null) {
                info = LandscapeInfo(item.landscapeId)
                LandscapeInfoCollection.geti().put(info)
            }
            item.info = info
            return item
        }

    private val findLikeButton: ToggleButton
        get() = rootView.findViewById<View>(yo.app.R.id.like_button) as ToggleButton
    private val likesCountView: TextView
        get() = likesSection.findViewById<View>(yo.app.R.id.like_count) as TextView

    private val likesCountStub: View
        get() = likesSection.findViewById(yo.app.R.id.like_count_stub)!!

    private val likesProgressView: View
        get() = likesSection.findViewById(yo.app.R.id.progress)!!

    private val likesSection: View
        get() = rootView.findViewById(yo.app.R.id.likes_section)!!

    private val downloadsSection: View
        get() = rootView.findViewById(yo.app.R.id.downloads)!!

    private val downloadsCountView: TextView
        get() = downloadsSection.findViewById<View>(yo.app.R.id.downloads_count) as TextView

    private val downloadsLoadingView: View
        get() = downloadsSection.findViewById(yo.app.R.id.downloads_count_loading)!!

    /**
     * True only when server info is present and the id is not native, so native landscapes never
     * show downloads.
     */
    private val isServerInfoAvailable: Boolean
        get() {
            val info = resolveItem.info ?: throw IllegalStateException("Required value was null.")
            return info.serverLandscapeInfo != null && !LandscapeInfo.isNative(this.resolveItem.landscapeId)
        }

    private fun loadServerInfo() {
        // onDestroyView clears loadJob, so a recreated view can load again without tripping this
        // check.
        check(this.loadJob == null)
        // Runs on the main thread so view updates are direct; only the network call moves to IO,
        // and errors go to ExceptionHandlers.handler.
        loadJob = GlobalScope.launch(ExceptionHandlers.handler + Dispatchers.Main) {
            setLikesLoading(true)
            setDownloadsLoading(true)
            // Likes stay unclickable until the fetch ends, so no like request overlaps the initial
            // load.
            setLikesClickable(false)
            val item = resolveItem
            val serverInfo = withContext(Dispatchers.IO) {
                LandscapeWebClient().getInfo(item.key)
            }
            setLikesLoading(false)
            setDownloadsLoading(false)
            setLikesClickable(true)
            // A null result keeps whatever server info was cached; counts are still rebound below.
            if (serverInfo != null) {
                val info = item.info ?: throw IllegalStateException("Required value was null.")
                info.serverLandscapeInfo = serverInfo
                info.invalidateAll()
            }
            bindDownloads()
            this@ServerInfoFragment.loadJob = null
        }
    }

    private fun bindLikeState() {
        val activity = getActivity() ?: throw IllegalStateException("Required value was null.")
        if (Build.VERSION.SDK_INT < 23) {
            findLikeButton.setBackgroundDrawable(ContextCompat.getDrawable(activity, yo.app.R.drawable.ic_heart_selector))
        }
        val info = resolveItem.info ?: throw IllegalStateException("Required value was null.")
        // The listener is detached first so setting the stored state does not fire onLikeChanged
        // and send a request.
        findLikeButton.setOnCheckedChangeListener(null)
        findLikeButton.isChecked = info.isLiked()
        findLikeButton.setOnCheckedChangeListener { compoundButton, isChecked -> onLikeChanged(isChecked) }
        // Tapping anywhere in the section flips the button, which reaches onLikeChanged through
        // the listener above.
        likesSection.setOnClickListener {
            findLikeButton.isChecked = !findLikeButton.isChecked
        }
        val serverInfo = info.serverLandscapeInfo
        // Missing server info shows as a count of 0.
        val likes = serverInfo?.likesCount ?: 0L
        likesCountView.text = CountFormatter.format(likes)
    }

    private fun bindDownloads() {
        // Rebinding likes here lets one call refresh both sections after a fetch.
        bindLikeState()
        val info = resolveItem.info ?: throw IllegalStateException("Required value was null.")
        val serverInfo = info.serverLandscapeInfo
        downloadsSection.setVisibleOrGone(isServerInfoAvailable)
        // Without server info the old downloads text stays, but the visibility rule above hides
        // the section in that case.
        if (serverInfo != null) {
            val downloads = serverInfo.downloadsCount
            downloadsCountView.text = CountFormatter.format(downloads)
        }
    }

    override fun onDestroyView() {
        // Cancelling both jobs keeps their main-thread code from resuming against views that no
        // longer exist.
        likeJob?.cancel()
        this.likeJob = null
        if (this.loadJob != null) {
            this.loadJob?.cancel()
            this.loadJob = null
        }
        super.onDestroyView()
    }

    private fun setLikesLoading(isLoading: Boolean) {
        // The stub placeholder and the count are always shown in opposite states.
        likesCountStub.setVisibleOrGone(isLoading)
        likesCountView.setVisibleOrGone(!isLoading)
    }

    private fun setDownloadsLoading(isLoading: Boolean) {
        downloadsLoadingView.setVisibleOrGone(isLoading)
        downloadsCountView.setVisibleOrGone(!isLoading)
    }

    private fun setLikesClickable(clickable: Boolean) {
        likesSection.isClickable = clickable
        findLikeButton.isClickable = clickable
    }

    /**
     * Called from the checked-change listener; the check throws if a previous request is still
     * running, while setLikesClickable blocks taps during one.
     */
    private fun onLikeChanged(isLiked: Boolean) {
        val job = this.likeJob
        check(job == null)
        likeJob = GlobalScope.launch(ExceptionHandlers.handler + Dispatchers.Main) {
            // During the request the button is swapped for a progress view and the section is
            // locked.
            likesProgressView.setVisibleOrGone(true)
            findLikeButton.setVisibleOrGone(false)
            setLikesClickable(false)
            val item = resolveItem
            val serverInfo = withContext(Dispatchers.IO) {
                val client = LandscapeWebClient()
                if (isLiked) {
                    return@withContext client.like(item.key)
                } else {
                    return@withContext client.dislike(item.key)
                }
            }
            // On success the local liked state follows the toggle; on a null reply it stays
            // unchanged, and bindLikeState below resets the button to match it.
            if (serverInfo != null) {
                val localInfo = item.info ?: throw IllegalStateException("Required value was null.")
                if (isLiked) {
                    localInfo.like()
                } else {
                    localInfo.disLike()
                }
                var mergedServerInfo = localInfo.serverLandscapeInfo
                if (mergedServerInfo == null) {
                    mergedServerInfo = ServerLandscapeInfo()
                }
                mergedServerInfo.likesCount = serverInfo.likesCount
                localInfo.invalidateAll()
            }
            likesProgressView.setVisibleOrGone(false)
            findLikeButton.setVisibleOrGone(true)
            setLikesClickable(true)
            bindLikeState()
            likeJob = null
        }
    }
}

package yo.host.ui.landscape

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.event.Signal
import yo.app.R
import yo.host.ui.landscape.actionmode.LandscapeViewModel

/**
 * The landscape organizer's fragment: it owns the LandscapeViewModel, which is set up from the
 * arguments, and holds the categories fragment in its child container. attachedSignal tells the
 * host when the fragment is attached, so it can observe the view model.
 */
class LandscapeOrganizerFragment : Fragment() {
    val attachedSignal = Signal<Fragment?>()

    private val viewModel: LandscapeViewModel
        get() = ViewModelProviders.of(this).get(LandscapeViewModel::class.java)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedSignal.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.init(requireArguments(), savedInstanceState)
        viewModel.loadCategories()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel.saveState(outState)
    }

    fun onBackPressed(): Boolean = viewModel.onBackPressed()

    override fun onDestroy() {
        viewModel.onDestroyFragment()
        super.onDestroy()
    }
}

/*
 * Supplies the browse headers' presenter: every item gets a new LandscapeHeaderPresenter.
 */
package yo.tv.landscapes

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

class CardPresenterSelector() : PresenterSelector() {
    override fun getPresenter(item: Any?): Presenter {
        return LandscapeHeaderPresenter()
    }
}

package yo.host.ui.landscape.actionmode;

import androidx.lifecycle.Observer;
import androidx.lifecycle.p_2;

import yo.host.ui.landscape.actionmode.model.CategoryQuery;

/**
 * Forwards every query it receives into the wrapped live data, just as CategoryStateObserver does.
 */
final class LandscapeStateObserver implements Observer<CategoryQuery> {
    final p_2 liveData;

    @Override
    public final void onChanged(CategoryQuery categoryQuery) {
        this.liveData.b(categoryQuery);
    }

    LandscapeStateObserver(p_2 liveData) {
        this.liveData = liveData;
    }
}

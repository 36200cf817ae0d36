package yo.host.ui.landscape.actionmode;

import androidx.lifecycle.Observer;
import androidx.lifecycle.p_2;

import yo.host.ui.landscape.actionmode.model.CategoryQuery;

/**
 * Forwards every category query it receives into the wrapped live data.
 */
final class CategoryStateObserver implements Observer<CategoryQuery> {
    final p_2 liveData;

    @Override
    public final void onChanged(CategoryQuery categoryQuery) {
        this.liveData.b(categoryQuery);
    }

    CategoryStateObserver(p_2 liveData) {
        this.liveData = liveData;
    }
}

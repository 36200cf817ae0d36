/*
 * Forwards every CategoryQuery it observes into the MutableLiveData given at construction, so that
 * LiveData mirrors the source.
 */
package yo.host.ui.landscape.actionmode;

import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import yo.host.ui.landscape.actionmode.model.CategoryQuery;

final class LandscapeStateObserver implements Observer<CategoryQuery> {
    final MutableLiveData liveData;

    @Override
    public final void onChanged(CategoryQuery categoryQuery) {
        // This runs inside observer dispatch on the main thread, which setValue requires.
        this.liveData.setValue(categoryQuery);
    }

    LandscapeStateObserver(MutableLiveData liveData) {
        this.liveData = liveData;
    }
}

/*
 * Adds loaded landscape infos to the shared LandscapeInfoCollection and skips any id already
 * registered, so this never replaces an existing entry.
 */
package yo.host.ui.landscape.repository;

import java.util.List;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

final class CollectionUpdateRunnable implements Runnable {
    final List<LandscapeInfo> infos;

    @Override
    public void run() {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        int numInfos = infos.size();
        for (int i = 0; i < numInfos; i++) {
            LandscapeInfo info = infos.get(i);
            String name = info.getId();
            // A null id throws and leaves the remaining infos unadded.
            if (name == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (collection.get(name) == null) {
                collection.put(info);
            }
        }
    }

    CollectionUpdateRunnable(List<LandscapeInfo> infos) {
        this.infos = infos;
    }
}

/*
 * Groups deltas by landscape id so that a listener can see every change to one info in the order
 * it arrived.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Changes of the infos in a LandscapeInfoCollection, gathered per landscape id in arrival order.
 */
public class LandscapeInfoCollectionDelta {
    public final HashMap<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<>();

    /**
     * The first delta for an id creates its list; later ones are added after it, and nothing is
     * merged or dropped.
     */
    public void put(String id, LandscapeInfoDelta delta) {
        ArrayList<LandscapeInfoDelta> list = map.get(id);
        if (list == null) {
            list = new ArrayList<>();
            map.put(id, list);
        }
        list.add(delta);
    }

    @Override
    public String toString() {
        return "map=" + map;
    }
}

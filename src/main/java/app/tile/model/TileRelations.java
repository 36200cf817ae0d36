/*
 * Records which child TileParams belong to each parent tile, keyed by a string built from the
 * parent's x, y, zoom, time and layer id. Two maps share that key: one holds the child list and
 * one holds the parent object, so getChildren and findParent can answer from either side. Every
 * public method is synchronized on the instance, and both maps are only touched inside those
 * methods.
 */
package app.tile.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import radar.tile.TileParams;

final public class TileRelations {
    final public static Keys Companion = new Keys();
    private final Map<String, ArrayList<TileParams>> childrenByParent;
    private final Map<String, TileParams> parentsByKey;

    public TileRelations() {
        this.childrenByParent = new HashMap<String, ArrayList<TileParams>>();
        this.parentsByKey = new HashMap<String, TileParams>();
    }

    synchronized public final void addChild(TileParams parent, TileParams child) {
        String key = Keys.keyOf(Companion, parent);
        ArrayList<TileParams> list = this.childrenByParent.get(key);
        // A fresh list exists only locally until the duplicate check passes and it is stored
        // below.
        if (list == null) {
            list = new ArrayList<>();
        }
        // Duplicates are detected with TileParams.equals, so adding the same child twice leaves a
        // single entry.
        if (list.contains(child)) {
            return;
        }
        list.add(child);
        this.childrenByParent.put(key, list);
        // The parent object is stored again on each add, so the latest parent with the same key is
        // the one findParent returns.
        this.parentsByKey.put(key, parent);
    }

    synchronized public final List<TileParams> getChildren(TileParams parent) {
        // Returns the stored list itself, or null if the parent has no children recorded.
        return this.childrenByParent.get(Keys.keyOf(Companion, parent));
    }

    synchronized public final void removeChildren(TileParams parent) {
        String key = Keys.keyOf(Companion, parent);
        this.childrenByParent.remove(key);
        this.parentsByKey.remove(key);
    }

    synchronized public final TileParams findParent(TileParams tileParams) {
        // This is a linear scan over all parents. If a child is listed under several parents, the
        // first match in HashMap iteration order wins.
        for (String key: childrenByParent.keySet()) {
            List<TileParams> list = childrenByParent.get(key);
            if(CollectionsKt.contains(list, tileParams))
                return parentsByKey.get(key);
        }
        return null;
    }

    final public static class Keys {
        private Keys() {
        }

        private String formatKey(TileParams tileParams) {
            return "x=" + tileParams.getX() + ",y=" + tileParams.getY() + ",z=" + tileParams.getZoom() + ",time=" + tileParams.getTime() + ",layer=" + tileParams.getLayer().getId();
        }

        public static String keyOf(Keys keys, TileParams tileParams) {
            return keys.formatKey(tileParams);
        }
    }
}

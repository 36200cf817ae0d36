/*
 * Looks up named rectangles on one shared base texture and wraps them as texture regions or
 * sprites. getRegion is the core lookup and builds a new TextureRegion on every call. Prefix
 * lookups find the matching names, sort them and map each one through getRegion. The remaining
 * name-based methods delegate to getRegion or createSprite, and dispose releases the base texture
 * and drops the map.
 */
package rs.lib.gl.sprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import app.render.BaseTexture;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.core.Debug2;
import rs.lib.mp.display.Rectangle;

public class TextureAtlas {
    private BaseTexture texture;
    private Map<String, Rectangle> regions;

    public TextureAtlas(BaseTexture texture, Map<String, Rectangle> regions) {
        this.texture = texture;
        this.regions = regions;
    }

    public void dispose() {
        this.texture.dispose();
        this.texture = null;
        this.regions = null;
    }

    /**
     * A missing name throws in debug builds and returns null otherwise.
     */
    public TextureRegion getRegion(String name) {
        Rectangle r = this.regions.get(name);
        if (r == null) {
            if (Debug2.enabled) throw new RuntimeException("BETA, region not found, name=" + name);
            return null;
        }
        return new TextureRegion(this.texture, r);
    }

    public TextureRegion[] getRegions(String prefix) {
        return collectRegions(prefix, null);
    }

    /**
     * The prefix match is case-sensitive, but the sort ignores case and is lexicographic rather
     * than numeric: walk_1, walk_10 and walk_2 come out in that order.
     */
    public ArrayList<String> findNamesWithPrefix(String prefix) {
        ArrayList<String> names = new ArrayList<String>();
        for (String name: this.regions.keySet()) {
            if (name.indexOf(prefix) != 0) continue;
            names.add(name);
        }
        Collections.sort(names, (s1, s2) -> {
            if (s1 == null && s2 == null) return 0;
            if (s1 == null) return -1;
            if (s2 == null) return 1;
            return s1.compareToIgnoreCase(s2);
        });
        return names;
    }

    public Rectangle getRegionData(String name) {
        Rectangle r = this.regions.get(name);
        return r;
    }

    /**
     * Returns null when the name is missing and debug is off; otherwise the sprite's name is set
     * to the looked-up name.
     */
    public TextureSprite createSprite(String name) {
        TextureRegion region = this.getRegion(name);
        if (region == null) {
            return null;
        }
        TextureSprite sprite = new TextureSprite(region);
        sprite.name = name;
        return sprite;
    }

    public BaseTexture getTexture() {
        return this.texture;
    }

    /**
     * Regions are appended after whatever outRegions already holds, so the list changes in place.
     * The returned array holds the whole list, earlier items included.
     */
    public TextureRegion[] collectRegions(String prefix, ArrayList<TextureRegion> outRegions) {
        if (outRegions == null) {
            outRegions = new ArrayList<TextureRegion>();
        }
        ArrayList<String> names = findNamesWithPrefix(prefix);
        for (String name: names) {
            TextureRegion r = getRegion(name);
            outRegions.add(r);
        }
        TextureRegion[] out = outRegions.toArray(new TextureRegion[0]);
        return out;
    }

    public TextureRegion getTexture(String name) {
        return getRegion(name);
    }

    public TextureSprite createImage(String name) {
        return createSprite(name);
    }

    public TextureSprite getDisplayObject(String name) {
        return createSprite(name);
    }

    /**
     * The frames named with the prefix, for an animated texture.
     */
    public TextureRegion[] getSpriteSheet(String prefix) {
        return getRegions(prefix);
    }
}

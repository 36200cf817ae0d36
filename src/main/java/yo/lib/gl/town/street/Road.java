/*
 * Base of the street map's ways. It holds the end coordinates, picks random depths between them,
 * tests a depth against them, and scales them to pixels. It also keeps a duplicate-free list of
 * the actors on it.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.List;

import rs.lib.gl.actor.Actor;

/**
 * A way of the street map, between x1 and x2 and depths z1 and z2, given in vector units and
 * turned into pixels by scale() when the map is built. It keeps the actors that are on it.
 */
public abstract class Road {
    public float x1;
    public float x2;
    public float z1;
    public float z2;
    protected final ArrayList<Actor> myActors = new ArrayList<>();

    public Road(float z1, float z2) {
        this.z1 = z1;
        this.z2 = z2;
    }

    public void add(Actor actor) {
        // A second add keeps a single entry.
        if (myActors.contains(actor)) return;
        myActors.add(actor);
    }

    public void remove(Actor actor) {
        myActors.remove(actor);
    }

    public List<Actor> getActors() {
        return myActors;
    }

    public float randomiseZ() {
        // Either order of ends works: z1 = 10, z2 = 20 and the reverse both give values between 10
        // and 20.
        return (float) (z1 + (z2 - z1) * Math.random());
    }

    public boolean containsZ(float z) {
        // The test works for either order of ends and includes both ends.
        return z >= Math.min(z1, z2) && z <= Math.max(z1, z2);
    }

    /**
     * Multiplies the coordinates by the vector scale.
     */
    public void scale(float s) {
        // Each call scales again; StreetLife.initMap tracks scaled roads so that each is scaled
        // once.
        x1 *= s;
        x2 *= s;
        z1 *= s;
        z2 *= s;
    }
}

/*
 * Pairs an index into StreetLife.streets with an index into StreetLife.avenues. It holds no
 * coordinates of its own.
 */
package yo.lib.gl.town.street;

/**
 * A crossing of a street and an avenue, by their indices among the streets and the avenues of the
 * map.
 */
public class Intersection {
    public final int streetIndex;
    public final int avenueIndex;

    public Intersection(int streetIndex, int avenueIndex) {
        this.streetIndex = streetIndex;
        this.avenueIndex = avenueIndex;
    }
}

/*
 * Builds the mountains layer from five static parts, mountain1_mc to mountain5_mc, each placed at
 * and moved by parallax with the matching distance from mountainDistances, from 1000 out to 10000.
 */
package app.landscape.mediterranean;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {

    /**
     * Public and mutable, and read only in the constructor, so changes affect only parts built
     * afterwards.
     */
    static public float [] mountainDistances = new float[]{1000, 2000, 5000, 7000, 10000};

    public MountainsPart() {
        super("mountains_mc");

        for (int i = 0; i < mountainDistances.length; i++) {
            float distance = mountainDistances[i];
            String name = "mountain" + (i + 1) + "_mc";
            LandscapePart part = new StaticObjectPart(name, distance);
            part.setParallaxDistance(distance);
            add(part);
        }
    }
}

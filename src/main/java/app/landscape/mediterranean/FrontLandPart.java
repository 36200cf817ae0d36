/*
 * Builds the front land layer at distance 250 from an air-covered ground and a static agava
 * object.
 */
package app.landscape.mediterranean;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class FrontLandPart extends LandscapePart {

    public FrontLandPart() {
        super("frontLand_mc");
        myDistance = 250;

        LandscapePart part = new AirCoveredPart("ground_mc", 10, 250);
        part.setParallaxDistance(250);
        add(part);

        part = new StaticObjectPart("agava_mc", 10);
        // The agava is created at distance 10 like the ground, but its parallax moves it as if it
        // were 200 away, nearer than the ground's 250.
        part.setParallaxDistance(200);
        add(part);
    }

    protected void doAttach () {
    }

}

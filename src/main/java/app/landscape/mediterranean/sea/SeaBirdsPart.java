/*
 * Passes the second entry of SeaLandscapePart.steepXPositions to BirdsPart, places the birds under
 * the clip steep1_mc, and sets their vector height to 10.
 */
package app.landscape.mediterranean.sea;

import yo.lib.gl.stage.landscape.parts.BirdsPart;

/**
 * Seagulls flying low over the water between the steeps.
 */
public class SeaBirdsPart extends BirdsPart {
    public SeaBirdsPart() {
        super(SeaLandscapePart.steepXPositions[1], "seaBirds", "steep1_mc");
        birdType = "seagull";
        setVectorHeight(10);
    }
}

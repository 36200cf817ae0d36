/*
 * Stands for the train's engine: a Van with no added behaviour, built by forwarding every argument
 * to Van.
 */
package yo.lib.gl.town.train;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapeView;

public class Locomotive extends Van {
    public Locomotive(Train train, LandscapeView landscapeView, DisplayObject dob) {
        super(train, landscapeView, dob);
    }
}

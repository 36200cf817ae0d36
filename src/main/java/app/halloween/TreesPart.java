/*
 * Groups eight static child parts named tree1 to tree8, each built with 900 and set to show snow
 * in winter.
 */
package app.halloween;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class TreesPart extends LandscapePart {
    public TreesPart () {
		super("trees");
		for (int i=0; i<8; i++) {
		    String name = "tree" + (i+1);
		    StaticObjectPart part = new StaticObjectPart(name, 900);
		    part.snowInWinter = true;
		    add(part);
        }
    }
}

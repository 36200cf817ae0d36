/*
 * Adds a static sign part for each nonzero entry of signDistances; zero entries are skipped but
 * still count, so only sign2_mc and sign5_mc to sign8_mc are created.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SignsGroup extends LandscapePart {
	
	public SignsGroup() {
		
		for(int i = 0; i < signDistances.length; i++) {
			float distance = signDistances[i];
			if(distance == 0) continue;
			
			String instanceName = "sign" + (i + 1) +  "_mc";
			add(new StaticObjectPart(instanceName, distance));
		}
		
	}
	
	private static final float[] signDistances = new float[] {0, 20, 0, 0, 100, 100, 100, 100};

}

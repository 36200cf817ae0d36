/*
 * Places one egg from the stage's egg hunt model inside the first beacon's container when the part
 * attaches.
 */
package app.landscape.parts;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

	@Override
	protected void doAttach() {
		EggHuntModel model = stageModel.eggHuntModel;
		float vectorScale = getVectorScale();

		DisplayObjectContainer parent = (DisplayObjectContainer)getContentContainer().getChildByName("beacon1_mc");
		
		// Egg index 3 sits at fixed vector coordinates in beacon1_mc, at 0.8 of the vector scale
		// and distance 50; index 0 puts it beneath the container's other children.
		Egg egg = model.getEgg(3);
		
		EggActor a = new EggActor(egg, getView());
		a.setLandscapeVectorCoordinates(parent, 308.35f, 926.75f);
		a.setScale(vectorScale * 0.8f);
		a.distance = 50;
		parent.addChildAt(a, 0);
		
	}

	@Override
	protected void doDetach() {

	}

}

/*
 * Adds one egg-hunt actor to the landscape on attach. It takes egg 6 from the stage model's
 * egg-hunt model, places it at fixed vector coordinates on the "secondLine" container, scales it
 * by 0.65 of the vector scale and marks its distance as 310. Detaching does nothing.
 */
package app.landscape.newyear;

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

		DisplayObjectContainer line = (DisplayObjectContainer)getContentContainer().getChildByName("secondLine");
		
		Egg egg = model.getEgg(6);
		EggActor eggActor = new EggActor(egg, getView());
		eggActor.setLandscapeVectorCoordinates(line, 679.85f, 850.6f);
		eggActor.setScale(vectorScale * 0.65f);
		eggActor.distance = 310;

        DisplayObjectContainer parent = (DisplayObjectContainer)line;
        // Index 0 puts the egg behind every child already in the line, so it is drawn first.
        parent.addChildAt(eggActor, 0);
	}

	@Override
	protected void doDetach() {}
}

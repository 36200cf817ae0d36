/*
 * When attached, places two egg actors from the stage model's egg-hunt model on the landscape's
 * "ground_mc" container. Each actor is bound to an egg by index, positioned in landscape vector
 * coordinates, scaled to 0.65 times the vector scale, rotated and given its own distance. Detach
 * does nothing to the actors.
 */
package app.stage.scene;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {
	public EggHuntPart() {
		setParallaxDistance(1000);
	}
	
	@Override
	protected void doAttach() {
		DisplayObjectContainer parent = getContentContainer();
		DisplayObjectContainer ground = (DisplayObjectContainer) parent.getChildByName("ground_mc");
		EggHuntModel model = stageModel.eggHuntModel;
		float scale = getVectorScale();

		{
			Egg egg = model.getEgg(0);
			EggActor actor = new EggActor(egg, getView());
			actor.setLandscapeVectorCoordinates(ground, 478.4f, 903.65f);
			actor.setScale(.65f * scale);
			// The first egg lies on its side (a quarter turn, π/2 radians), while the second stays
			// upright.
			actor.setRotation((float) (Math.PI / 2));
			// A distance of 40 places this egg far nearer than the second egg at 1000.
			actor.distance = 40;
			ground.addChild(actor);
		}

		{			
			Egg egg = model.getEgg(1);
			EggActor actor = new EggActor(egg, getView());
			actor.setLandscapeVectorCoordinates(ground, 580.0f, 860.0f);
			actor.setScale(.65f * scale);
			actor.setRotation(0);
			actor.distance = 1000.0f;
			ground.addChild(actor);
		}
	}

	@Override
	protected void doDetach() {
	}
}

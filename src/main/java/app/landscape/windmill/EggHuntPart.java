/*
 * Puts eggs 13 and 14 from the stage's egg hunt model into the landscape on attach. Each egg gets
 * an actor placed in landscape vector coordinates, scaled from the vector scale, set 169 meters
 * away and added to the content container. Detach does nothing.
 */
package app.landscape.windmill;

import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public final class EggHuntPart extends LandscapePart {
	public EggHuntPart() {
		super();
	}

	@Override
	protected void doAttach() {
		EggHuntModel eggHuntModel = this.getStageModel().eggHuntModel;
		float vectorScale = this.getVectorScale();
		DisplayObjectContainer container = this.getContentContainer();
		Egg egg = eggHuntModel.getEgg(13);
		EggActor actor = new EggActor(egg, this.getView());
		actor.setLandscapeVectorCoordinates(container, 843.9F, 1133.7F);
		actor.setScale(vectorScale * 0.65F);
		actor.distance = 169.0F;
		// pseudoZ is the 169 meter distance in pixels, for example 1690 at 10 pixels per meter.
		actor.pseudoZ = this.getView().getPixelsPerMeter() * 169.0F;
		container.addChild(actor);
		egg = eggHuntModel.getEgg(14);
		actor = new EggActor(egg, this.getView());
		actor.setLandscapeVectorCoordinates(container, 550.4F, 1094.55F);
		actor.setScale(vectorScale * 0.55F);
		actor.distance = 169.0F;
		actor.pseudoZ = 169.0F * this.getView().getPixelsPerMeter();
		container.addChild(actor);
	}

	@Override
	protected void doDetach() {
	}
}

/*
 * On attach, takes egg 2 from the stage's egg hunt model, wraps it in an actor and places it
 * inside the front land ground, scaled by the landscape's vector scale; detaching removes nothing.
 */
package app.landscape.mediterranean;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

    public EggHuntPart() {
    }

    protected void doAttach () {
        EggHuntModel model = stageModel.eggHuntModel;

        float vectorScale = this.getVectorScale();

        DisplayObjectContainer groundMc = (DisplayObjectContainer)DisplayUtil.getChildByPath(getContentContainer(), "frontLand_mc/ground_mc");

        Egg egg = model.getEgg(2);

        EggActor actor = new EggActor(egg, this.getView());
        // Position is given in landscape vector coordinates relative to groundMc, so the egg moves
        // with that container.
        actor.setLandscapeVectorCoordinates(groundMc, 503.70f, 891.35f);
        actor.setScale(0.65f * vectorScale);
        actor.setRotation(0);
        actor.distance = 200;
        // Index 0 puts the egg behind every child already in ground_mc.
        groundMc.addChildAt(actor, 0);
    }

    protected void doDetach() {
    }

}

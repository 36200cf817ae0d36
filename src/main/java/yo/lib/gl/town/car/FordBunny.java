/*
 * Car variant that carries three decorative eggs tied to eggs 8, 9 and 10 of the stage's egg-hunt
 * model. When added to the stage, the eggs are shown unless the first of the three is already
 * found. A tap plays the car's sounds, marks all three found and hides them. randomise recolours
 * each egg's colour layer and spots.
 */
package yo.lib.gl.town.car;

import app.render.RsMotionEvent;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.town.street.StreetLife;

public class FordBunny extends Car {
	private static final int YELLOW = 0xdfc200;
	private static final int[] EGG_DARK_COLORS = {0x4e9ac6, 0x5674e3, 0x9f6ba4, 0x73b56a, 0x53984f, 0xff8468, 0xbb5752, 0xca8fb4};
	/**
	 * Holds the model's eggs 8, 9 and 10, fetched once in the constructor. Visibility is checked
	 * on the first one only, which is enough because doTap always marks all three together.
	 */
	private final Egg[] myEggs;


	public FordBunny(StreetLife streetLife) {
		super(streetLife, "FordBunnySymbol");
		setVectorIdentityWidth(140f);
		setWheelRadius(14.1f);
		addHeadlight(61, -35);
		color1 = RandomUtils.pickFromIntArray(CarColor.CUTE);
		tapSoundNames = new String[]{"entertainer-01", "entertainer-02", "entertainer-03"};

        EggHuntModel model = getStageModel().eggHuntModel;
		myEggs = new Egg[]{model.getEgg(8), model.getEgg(9), model.getEgg(10)};
	}
	
	/**
	 * Finds each egg as a child named "egg1" to "egg3" under the "body" container. The fixed count
	 * of 3 matches those three children.
	 */
	private void setEggsVisible (boolean value) {
		for (int i = 0; i < 3; i++) {
			DisplayObjectContainer eggMc = (DisplayObjectContainer)((DisplayObjectContainer)getContainer().getChildByName("body")).getChildByName("egg" + (i + 1));
			eggMc.setVisible(value);
		}
    }
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The eggs stay hidden on a later stage-add once they have been found.
		setEggsVisible(!myEggs[0].isFound());
    }

	@Override
	protected void doTap(RsMotionEvent event) {
		super.doTap(event);
		for (int i = 0; i < myEggs.length; i++) {
			myEggs[i].setFound(true);
        }
		setEggsVisible(false);
    }

	@Override
	public void randomise () {
		super.randomise();
		
		// Per egg, 10% of the time the dark colour becomes YELLOW, and an independent 10% of the
		// time the colours swap. For example, a pick of 0x4e9ac6 with the swap gives a white
		// colour layer and 0x4e9ac6 spots; without the swap it gives 0x4e9ac6 with 0xeeeeee spots.
		for (int i = 0; i < 3; i++) {
			int color2 = 0xeeeeee;
			int color1 = RandomUtils.pickFromIntArray(EGG_DARK_COLORS);
			if (Math.random() < 0.1) color1 = YELLOW;
			if (Math.random() < 0.1) {
				// Swap: the dark color goes to the spots, the egg itself turns white
				color2 = color1;
				color1 = 0xFFFFFF;
            }
			DisplayObjectContainer eggMc = (DisplayObjectContainer)((DisplayObjectContainer)getContainer().getChildByName("body")).getChildByName("egg" + (i + 1));
			DisplayObject colorLayerMc = eggMc.getChildByName("colorLayer");
			colorLayerMc.setColorLight(color1);
			DisplayObject spotsMc = eggMc.getChildByName("spots");
			spotsMc.setColor(color2);
			
		}
    }
}

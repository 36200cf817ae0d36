/*
 * Picks the body colour only when staged: a fixed cab yellow when taxi is true, otherwise a random
 * CarColor.POBEDA colour. The roof sign is shown only for cabs.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

/**
 * A saloon that is a yellow cab with a roof sign when taxi is set, a private car otherwise; taxi
 * must be set before the car is put on stage.
 */
public class Taxi extends Car {
	private static final int TAXI_COLOR = 0xf5c518;
	public boolean taxi = true;

	public Taxi(StreetLife streetLife) {
		super(streetLife, "TaxiSymbol");
		setVectorIdentityWidth(175);
		setWheelRadius(13);
		addHeadlight(82, -27);
		honkSoundNames = new String[]{"honk-chrysler"};
	}

	@Override
	protected void doStageAddedBeforeLight() {
		color1 = taxi ? TAXI_COLOR : RandomUtils.pickFromIntArray(CarColor.POBEDA);
		// If the symbol has no child named taxiSign, only the colour changes.
		DisplayObject sign = getContainer().getChildByName("taxiSign");
		if (sign != null) sign.setVisible(taxi);
	}
}

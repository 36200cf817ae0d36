/*
 * Small car with a fixed width and wheel radius, one headlight, a random CarColor.CUTE body and
 * cute honks.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

public class Kopeika extends Car {
	private static final float WHEEL_RADIUS = 12;
	
	public Kopeika(StreetLife streetLife) {
		super(streetLife, "KopeikaSymbol");
		setVectorIdentityWidth(155);
		setWheelRadius(WHEEL_RADIUS);
		addHeadlight(78, -30);
		color1 = RandomUtils.pickFromIntArray(CarColor.CUTE);
		honkSoundNames = CarSound.CUTE;
	}
}

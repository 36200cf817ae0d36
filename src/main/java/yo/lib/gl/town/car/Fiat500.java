/*
 * A small car with a random body colour from CarColor.CUTE and the shared cute honks.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

/**
 * Tiny city car in bright colours.
 */
public class Fiat500 extends Car {
	public Fiat500(StreetLife streetLife) {
		super(streetLife, "Fiat500Symbol");
		setVectorIdentityWidth(120);
		setWheelRadius(11);
		addHeadlight(52, -26);
		color1 = RandomUtils.pickFromIntArray(CarColor.CUTE);
		honkSoundNames = CarSound.CUTE;
	}
}

/*
 * A mid-size car with a random colour from CarColor.POBEDA and the shared cute honks.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

/**
 * Post-war saloon in sober colours.
 */
public class Pobeda extends Car {
	public Pobeda(StreetLife streetLife) {
		super(streetLife, "PobedaSymbol");
		setVectorIdentityWidth(170);
		setWheelRadius(13);
		addHeadlight(80, -28);
		color1 = RandomUtils.pickFromIntArray(CarColor.POBEDA);
		honkSoundNames = CarSound.CUTE;
	}
}

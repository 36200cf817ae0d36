/*
 * A car that takes its colour from CarColor.POBEDA and uses the cute honks, with larger wheels
 * than Pobeda.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

/**
 * Boxy off-road car in sober colours.
 */
public class Rover extends Car {
	public Rover(StreetLife streetLife) {
		super(streetLife, "RoverSymbol");
		setVectorIdentityWidth(165);
		setWheelRadius(15);
		addHeadlight(76, -34);
		color1 = RandomUtils.pickFromIntArray(CarColor.POBEDA);
		honkSoundNames = CarSound.CUTE;
	}
}

/*
 * A bus in a fixed yellow, with the same slow speed range of 0.07 to 0.1 and the same horn as Bus.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;

/**
 * The yellow school bus; it drives slower than cars.
 */
public class SchoolBus extends Car {
	private static final int YELLOW = 0xf7c200;

	public SchoolBus(StreetLife streetLife) {
		super(streetLife, "SchoolBusSymbol");
		setVectorIdentityWidth(250);
		setWheelRadius(15);
		addHeadlight(120, -30);
		setSpeedRange(0.07f, 0.1f);
		color1 = YELLOW;
		honkSoundNames = new String[]{"honk-bus"};
	}
}

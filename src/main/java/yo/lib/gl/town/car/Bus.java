/*
 * A long car with a reduced speed range of 0.07 to 0.1, a random body colour from its own list,
 * and a bus horn.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

/**
 * A long city bus; it drives slower than cars.
 */
public class Bus extends Car {
	private static final int[] COLORS = {0xe95c5c, 0x6991be, 0x95cd69, 0xf5ce92, 0xeeeeee};

	public Bus(StreetLife streetLife) {
		super(streetLife, "BusSymbol");
		setVectorIdentityWidth(260);
		setWheelRadius(15);
		addHeadlight(125, -30);
		setSpeedRange(0.07f, 0.1f);
		color1 = RandomUtils.pickFromIntArray(COLORS);
		honkSoundNames = new String[]{"honk-bus"};
	}
}

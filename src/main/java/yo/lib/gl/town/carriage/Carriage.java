/*
 * Unlike Car it has no speed easing: while it is not disposed and is in state 0, each tick just
 * moves it at the vx set from outside.
 */
package yo.lib.gl.town.carriage;

import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A horse carriage going along a street at the speed it is given (vx), its wheels turning, while
 * it is started; it is gone when it has left the view.
 */
public class Carriage extends StreetVehicle {
	public Carriage(StreetLife streetLife) {
		super(streetLife, "CarriageSymbol", 0.35f);
		setVectorIdentityWidth(420);
		setWheelRadius(40);
		honkSoundNames = new String[]{"horse_neigh-01"};
	}

	@Override
	public void tick(long deltaMs) {
		super.tick(deltaMs);
		if (isDisposed() || getState() != 0) return;
		tickMotion(deltaMs);
	}
}

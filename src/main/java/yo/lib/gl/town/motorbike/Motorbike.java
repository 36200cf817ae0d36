/*
 * Street vehicle that can carry a driver and a passenger as child figures and change its preferred
 * speed on taps. Subclasses set the seat points and tuning in their constructors before riders are
 * selected. Each tick moves the bike only while its state is 0, and disposing the bike disposes
 * both riders.
 */
package yo.lib.gl.town.motorbike;

import app.render.RsMotionEvent;

import rs.lib.mp.display.Point2;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.car.CarColor;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

public class Motorbike extends StreetVehicle {
	private Man myDriver;
	private Man myPassenger;
	private int myTapCount = 0;
	/**
	 * Seat offsets in the bike's own coordinates; they must be set before selectDriver or
	 * selectPassenger is called, because both read them.
	 */
	protected Point2 myDriverSitPoint;
	protected Point2 myPassengerSitPoint;

	public Motorbike (StreetLife streetLife, String symbolName) {
		super(streetLife, symbolName, 0.35f);
	}
	
	@Override
	public void doDispose () {
		// A rider is disposed here only if it is not already disposed, and the reference is
		// cleared so the bike no longer holds it.
		if (myDriver != null) {
			if (!myDriver.isDisposed()) myDriver.dispose();
			myDriver = null;
		}
		if (myPassenger != null) {
			if (!myPassenger.isDisposed()) myPassenger.dispose();
			myPassenger = null;
		}
		super.doDispose();
	}

	@Override
	protected void doTap (RsMotionEvent e) {
		super.doTap(e);
		float vTemp = vx;
		if (myTapCount % 3 == 0) {
			vTemp = vx/2;
		}
		if (myTapCount % 3 == 1) {
			vTemp = vx/2;
		}
		if (myTapCount % 3 == 2) {
			vTemp = vx * 4;
		}
		this.preferredVx = vTemp;
		myTapCount++;
	}
	
	@Override
	public void randomise () {
		super.randomise();
		if (color1 == -1) color1 = RandomUtils.pickFromIntArray(CarColor.BUG);
	}

	public void selectDriver (Man man) {
		// Selecting the same figure again does nothing; a different figure replaces the old one,
		// which is disposed first.
		if (myDriver == man) return;
		if (myDriver != null) {
			myDriver.dispose();
		}
		myDriver = man;
		man.setWorldX(myDriverSitPoint.getX());
		man.setWorldY(myDriverSitPoint.getY());
		addChild(man);
	}
	
	public void selectPassenger (Man man) {
		if (myPassenger == man) return;
		if (myPassenger != null) {
			myPassenger.dispose();
		}
		myPassenger = man;
		man.setWorldX(myPassengerSitPoint.getX());
		man.setWorldY(myPassengerSitPoint.getY());
		addChild(man);
	}
	
	@Override
	public void tick (long timeDelta) {
		super.tick(timeDelta);
		// Speed and position advance only while getState() returns 0; in any other state, only the
		// base tick runs.
		if (getState() != 0) return;
		tickSpeed(timeDelta, preferredVx, preferredAcceleration);
		tickMotion(timeDelta);
	}
}

/*
 * Configures a Vespa motorbike with its symbol, width, speed range, lights, seat points, honk
 * sounds and an acceleration scaled by the street's vector scale.
 */
package yo.lib.gl.town.motorbike;

import rs.lib.mp.display.Point2;

import yo.lib.gl.town.street.StreetLife;

public class Vespa extends Motorbike {
	private static final float ACCELERATION = 0.0001f;
	
	public Vespa (StreetLife streetLife) {
		super(streetLife, "VespaSymbol");
		float unit = streetLife.getVectorScale();
		float scale = 0.35f * unit;
		setVectorIdentityWidth(160);
		setSpeedRange(0.06f, 0.15f);
		addHeadlight(42, -91);
		setVectorGroundLightPoint(140, 50);
		myDriverSitPoint = new Point2(-30*scale, -72*scale);
		myPassengerSitPoint = new Point2(-60*scale, -72*scale);
		// The acceleration follows the street scale; with a vector scale of 2,
		// preferredAcceleration becomes 0.0002.
		preferredAcceleration = ACCELERATION*unit;
		honkSoundNames = new String[]{"vespa-01", "vespa-02", "vespa-03", "vespa-04"};
	}
}

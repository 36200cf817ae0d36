/*
 * Configures a Harley motorbike with its symbol, vector width, speed range, headlight, ground
 * light and honk sounds, and places the rider seats in landscape vector units.
 */
package yo.lib.gl.town.motorbike;

import rs.lib.mp.display.Point2;

import yo.lib.gl.town.street.StreetLife;

public class Harley extends Motorbike {
	public Harley (StreetLife streetLife) {
		super(streetLife, "HarleySymbol");
		setVectorIdentityWidth(204);
		float scale = getLandscapeVectorScale()*0.35f;
		// With a landscape vector scale of 1, scale is 0.35 and the driver sits at about (-20,
		// -21) relative to the bike.
		myDriverSitPoint = new Point2(-57*scale, -60*scale);
		myPassengerSitPoint = new Point2(-85*scale, -62*scale);
		setSpeedRange(0.06f, 0.15f);
		addHeadlight(48, -83);
		setVectorGroundLightPoint(120, 40);
		honkSoundNames = new String[]{"harley-01", "harley-02"};
	}
}

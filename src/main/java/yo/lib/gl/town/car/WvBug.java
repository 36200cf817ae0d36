/*
 * Configures a Car that draws the WvBugSymbol vector at identity width 140 with wheel radius 12,
 * one headlight, a random CarColor.BUG colour and CarSound.CUTE honks.
 */
package yo.lib.gl.town.car;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

/**
 * Small rounded beetle in pastel colours.
 */
public class WvBug extends Car {
	public WvBug(StreetLife streetLife) {
		super(streetLife, "WvBugSymbol");
		setVectorIdentityWidth(140);
		setWheelRadius(12);
		addHeadlight(62, -30);
		color1 = RandomUtils.pickFromIntArray(CarColor.BUG);
		honkSoundNames = CarSound.CUTE;
	}
}

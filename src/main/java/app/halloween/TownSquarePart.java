/*
 * The constructor places every building and decoration at the same distance of 300 as the part
 * itself, so the whole square moves as one layer. The three buildings are kept in public fields so
 * other code can reach them.
 */
package app.halloween;

import app.town.lineup.GlowHousePart;
import app.town.lineup.LivingWindowHousePart;
import app.town.townhall.TownHallPart;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The town square beyond the far street of Americana: the church, the town hall and a house, whose
 * doors people use, and the square's trees and benches.
 */
public class TownSquarePart extends LandscapePart {
	private static final float DISTANCE = 300.0f;
	public GlowHousePart church;
	public TownHallPart townHall;
	public LivingWindowHousePart house2;

	public TownSquarePart() {
		super("townSquare");
		setDistance(DISTANCE);
		church = new GlowHousePart("church", DISTANCE);
		add(church);
		townHall = new TownHallPart("townHall", DISTANCE);
		add(townHall);
		house2 = new LivingWindowHousePart("house2", DISTANCE);
		add(house2);
		add(new StaticObjectPart("squareTrees", DISTANCE));
		add(new StaticObjectPart("squareBenches", DISTANCE));
	}
}

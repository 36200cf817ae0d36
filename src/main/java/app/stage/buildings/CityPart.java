/*
 * Gathers the city's landscape children: tower cutter routes, a season sound controller and three
 * building parts at construction, plus balloons added on start with a ground level of 796 scaled
 * units.
 */
package app.stage.buildings;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;

public class CityPart extends LandscapePart {

	public CityPart() {
		super("city_mc");
		add(new CutterRoute("tvTower_mc"));
		add(new CutterRoute("radioTower_mc"));
		add(new SeasonSoundController());
		add(new DowntownPart());
		add(new OzerkiBuildings());
		add(new KupchinoBuildings());
	}

	@Override
	protected void doStart() {
		BalloonsPart balloonsPart = new BalloonsPart("balloons_mc", "kupchino_mc");
		balloonsPart.setGroundLevel(796 * getVectorScale());
		add(balloonsPart);
	}

}

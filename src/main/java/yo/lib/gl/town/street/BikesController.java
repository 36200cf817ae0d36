/*
 * Spawns cyclists during the day outside winter, using the base class's random delay chain. Each
 * spawn builds a boy or gentleman figure, a bike for them, and a BikeRideScript that carries the
 * figure to just beyond one end of a random street.
 */
package yo.lib.gl.town.street;

import app.core.Range;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.bike.BikeRideScript;
import yo.lib.gl.town.man.Boy;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.model.location.climate.SeasonMap;

public class BikesController extends AbstractStreetSpawnController {
	
	/**
	 * Gaps between bikes range from 5 seconds to 2 minutes.
	 */
	private static final Range DELAY_RANGE = new Range(5000f, 120000f);

	public BikesController (StreetLife streetLife) {
		super(streetLife);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected boolean doCanSpawn () {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String seasonId = myHost.stageModel.getDay().getSeasonId();
		// The hour bounds are strict: 7.5 allows spawning, while exactly 7.0 does not.
		if (hour > 7 && hour < 24 && !seasonId.equals(SeasonMap.SEASON_WINTER)) return true;
		return false;
	}
	
	@Override
	protected int doProvideSaturateCount () {
		// In about one case in ten, one bike is present at start; otherwise there is none.
		return (Math.random() < 0.1) ? 1 : 0;
	}
	
	@Override
	protected void doSpawn (boolean firstTry) {
		// About 40% of riders are created as "boy" and the rest as "gentleman"; only Boy figures
		// get a random age between 5 and 20.
		boolean isMan = (Math.random() < 0.4);
		String creatureId = isMan ? "boy" : "gentleman";
		Man man = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), creatureId);
		man.vectorScale = myHost.getVectorScale() * 0.35f;
		man.canBeBig = false;
		if (man instanceof Boy) man.age = RandomUtils.randomLerp(5f, 20f);
		man.randomise();

		DisplayObjectContainer symbol = (DisplayObjectContainer)myHost.getActorsSpriteTree().createSymbol("BikeSymbol");
		Bike bike = new Bike(myHost.getActorsSpriteTree(), myHost.getView(), man, symbol);
		bike.build();
		Street street = myHost.getMenController().randomiseStreet();
		
		// Direction 2 targets street.x2 plus the figure's width, so the rider leaves past that
		// end; direction 1 leaves past x1.
		int direction = Math.random() < 0.5 ? 2 : 1;
		man.setDirection(direction);
		BikeRideScript script = new BikeRideScript(man, bike);
		float x = man.getDirection() == 2 ? street.x2 + man.getWidth() : street.x1 - man.getWidth();
		script.setTargetX(x);
		man.setWorldZ(street.randomiseZ());

		// Timed spawns start just off the opposite end of the street, while the initial batch
		// starts at a random point along it.
		if (firstTry) {
			x = man.getDirection() == 2 ? street.x1 - man.getWidth() : street.x2 + man.getWidth();
		} else {
			x = street.randomiseX();
		}
		man.setWorldX(x);
		
		// With a man.vectorScale of 0.35, a figure scale of 1 and a lerp value of 200, the bike
		// speed is 200 × 0.35 / 1000 = 0.07.
		bike.setSpeed(RandomUtils.randomLerp(140f, 300f)*man.vectorScale/1000*man.getScale());
		myHost.addActor(man);
		man.runScript(script);
	}

}

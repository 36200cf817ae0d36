/*
 * Spawns horse carriages led by a woman rider between 8:30 and 20:00 outside winter. The rider
 * walks the street with StreetWalkScript, and the carriage is placed beside her and given her
 * speed and direction. Disposing the rider also disposes the carriage.
 */
package yo.lib.gl.town.street;

import app.core.Orientation;
import app.core.Range;

import yo.lib.gl.town.carriage.Carriage;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.WomanBody;
import yo.lib.model.location.climate.SeasonMap;

public class CarriagesController extends AbstractStreetSpawnController {
	/**
	 * Gaps between carriages range from 5 seconds to 5 minutes.
	 */
	private static final Range DELAY_RANGE = new Range(5000f, 300000f);

	public CarriagesController (StreetLife streetLife) {
		super(streetLife);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected boolean doCanSpawn () {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String seasonId = myHost.stageModel.getDay().getSeasonId();
		if (hour > 8.5 && hour < 20 && seasonId != SeasonMap.SEASON_WINTER) return true;
		return false;
	}
	
	@Override
	protected int doProvideSaturateCount () {
		// In about one case in ten, one carriage exists at start.
		return ((float)Math.random() < 0.1) ? 1 : 0;
	}
	
	@Override
	public void doSpawn (boolean firstTry) {
		// U is the local vector unit; with a host vector scale of 1, U is 0.35.
		float U = myHost.getVectorScale() * 0.35f;
		MenController menController = myHost.getMenController();
		Man manRider = menController.getFactory().createMan("woman");
		// These flags keep the rider in profile, at a fixed size and without an umbrella, so she
		// lines up with the carriage.
		manRider.profileProjection = true;
		manRider.randomHeight = false;
		manRider.canBeBig = false;
		manRider.canHoldUmbrella = false;
		// The rider holds the reins
		((WomanBody)manRider.getManBody()).primaryHandBehavior = 2;
		manRider.randomise();
		
		Street street = menController.randomiseStreet();
		// Timed spawns start at a street entrance, while the initial batch starts at a random
		// location on the street.
		manRider.selectStreetLocation(firstTry ? menController.randomiseStreetEntrance(street)
				: menController.randomiseStreetLocation(street));
		Carriage carriage = new Carriage(myHost);
		carriage.randomise();
		// The carriage is tied to the rider's lifetime: when she is disposed, the carriage is
		// disposed too, unless it already was.
		manRider.onDisposed.add(event -> {
			if (!carriage.isDisposed()) carriage.dispose();
		});
		carriage.setScale(manRider.getIdentityScale());
		carriage.setDirection(manRider.getDirection());
		// updateXSpeed is called before vx is copied, so the carriage gets the rider's current
		// speed as a positive value.
		manRider.updateXSpeed();
		carriage.vx = Math.abs(manRider.vx);
		carriage.setWorldY(manRider.getWorldY());
		carriage.setWorldZ(manRider.getWorldZ());
		// With U at 0.35 and a scale of 1, the carriage sits 68 × 0.35 = 23.8 units from the rider
		// along x.
		float offsetX = 68 * U * carriage.getScaleX();
		carriage.setWorldX(manRider.getWorldX() + offsetX);
		myHost.addActor(carriage);
		if (firstTry) {
			// On a timed spawn, the rider and carriage are moved back together by the offset plus
			// half the carriage width, signed by direction, so the pair keeps its spacing as it
			// starts at the entrance.
			float deltaX = offsetX + carriage.getWidth() / 2 * Orientation.getSign(manRider.getDirection());
			manRider.setWorldX(manRider.getWorldX() - deltaX);
			carriage.setWorldX(carriage.getWorldX() - deltaX);			
		}
		carriage.start();
		
		StreetWalkScript script = new StreetWalkScript(manRider, street);
		// Auto-dispose on exit removes the rider when the walk ends, which in turn disposes the
		// carriage through the listener above.
		manRider.autoDisposeOnExit = true;
		manRider.runScript(script);
	}
	
}

/*
 * Builds the valley scene once in doInit and keeps its wind model and optional ambient sound in
 * step with play until disposal. The view gets a land distance of 500, and every part goes into
 * one season book under the land part. Each part's parallax distance sets how far away it seems:
 * hills at 3000, the blocks and their lights at 2000, car lights at 1500, the farm house and
 * windmill at 1000, trees at 900, the water tower at 700, and the ground, pump and pumpkin at 500
 * with the land. doContentPlay and doDispose pass play changes and disposal on to the wind model
 * and the sound controller, then to the base class.
 */
package app.main.landscape.catalog.valley;

import app.core.Range;
import app.halloween.OzerkiBuildingPart;
import app.halloween.TreesPart;
import app.halloween.WaterPumpPart;
import app.halloween.WaterTowerPart;
import app.landscape.building.BuildingLightsPart;
import app.landscape.building.WindmillPart;
import app.stage.buildings.CarLightsPart;
import app.stage.buildings.HouseLightsPart;
import app.stage.scene.AmbientSoundController;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * A valley below the town: the Ozerki blocks and the road with car lights on the far side, a farm
 * house and a windmill on the slope, the water tower and the water pump in the fields and the trees
 * in front.
 */
public class ValleyLandscape extends Landscape {
	/**
	 * Created in doInit before the sound controller, which is built on it.
	 */
	private DynamicWindModel windModel;
	/**
	 * Stays null when the stage model has no sound manager, hence the null checks below.
	 */
	private AmbientSoundController ambientSound;

	@Override
	protected void doInit() {
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		windModel.setPlay(isPlay());

		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(500);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		StaticObjectPart hills = new StaticObjectPart("hills", 3000);
		hills.setParallaxDistance(3000);
		hills.snowInWinter = true;
		book.add(hills);

		OzerkiBuildingPart ozerki = new OzerkiBuildingPart();
		ozerki.setParallaxDistance(2000);
		book.add(ozerki);
		BuildingLightsPart buildingLights = new BuildingLightsPart("buildings");
		// Same distance as the blocks, so the lights and the buildings move together when the view
		// pans.
		buildingLights.setParallaxDistance(2000);
		book.add(buildingLights);
		CarLightsPart carLights = new CarLightsPart();
		carLights.setParallaxDistance(1500);
		book.add(carLights);

		AirCoveredPart ground = new AirCoveredPart("ground_mc", 50f, 1000f);
		ground.setParallaxDistance(500);
		ground.snowInWinter = true;
		book.add(ground);

		HouseLightsPart farmHouse = new HouseLightsPart("farmHouse");
		farmHouse.setParallaxDistance(1000);
		book.add(farmHouse);
		WindmillPart windmill = new WindmillPart("windmill", 1000);
		windmill.setParallaxDistance(1000);
		book.add(windmill);

		WaterTowerPart waterTower = new WaterTowerPart();
		waterTower.setParallaxDistance(700);
		book.add(waterTower);
		WaterPumpPart waterPump = new WaterPumpPart();
		waterPump.setParallaxDistance(500);
		book.add(waterPump);
		TreesPart trees = new TreesPart();
		trees.setParallaxDistance(900);
		book.add(trees);

		// The birds and the balloons both refer to the "trees" path; keep them in step if the
		// trees part changes.
		BirdsPart birds = new BirdsPart(600, "birds", "trees");
		birds.birdType = "crow";
		book.add(birds);
		birds.setVectorHeight(150);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new Range(500, 700);
		airplanes.distanceRange = new Range(1200, 2500);
		book.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "trees");
		// 750 vector units times the view scale: 750 pixels at scale 1, 1125 at scale 1.5.
		balloons.setGroundLevel(750 * view.getVectorScale());
		book.add(balloons);

		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(500);
		pumpkin.setParallaxDistance(500);
		// Vector point 420, 900 at the ground's distance of 500.
		pumpkin.x = 420;
		pumpkin.y = 900;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 0.75f;
		book.add(pumpkin);

		// Without a sound manager no ambient sound controller is made.
		if (getStageModel().soundManager != null) {
			ambientSound = new AmbientSoundController(getStageModel(), windModel);
			ambientSound.setPlay(isPlay());
			ambientSound.start();
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		windModel.setPlay(play);
		if (ambientSound != null) ambientSound.setPlay(play);
	}

	@Override
	protected void doDispose() {
		// Disposed before the base class because this landscape created it.
		windModel.dispose();
		windModel = null;
		if (ambientSound != null) ambientSound.dispose();
		super.doDispose();
	}
}

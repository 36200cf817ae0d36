/*
 * Builds the town scene once in doInit. It sets up a view at a fixed vector scale and the sky,
 * then fills a season book with scenery from the far city out to the street layers, most of the
 * street layers at parallax 300 so they move with the land. mainStreet and streetLife are public,
 * and the street life is handed the main street, whose doors it uses. The landscape owns the wind
 * model and the shop's LightModel; doContentPlay passes play changes to wind and sound, and
 * doDispose releases the wind model, the light model and the sound controller before the base
 * class.
 */
package app.main.landscape.catalog.town;

import app.core.Range;
import app.landscape.newyear.EggHuntPart;
import app.landscape.newyear.GarlandsPart;
import app.landscape.newyear.LightedPart;
import app.landscape.newyear.NightLightsPart;
import app.landscape.newyear.NotableDatePart;
import app.landscape.newyear.OzerkiBuildingLightsPart;
import app.landscape.newyear.PosterPart;
import app.landscape.newyear.SweeperPart;
import app.landscape.newyear.model.LightModel;
import app.town.lineup.MainStreetPart;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.sound.town.TownSoundController;

/**
 * The old town: the main street with the church, the cinema, the town hall, the school and the
 * houses, the street life in front of it, the city behind with its lights, and the new year
 * decorations of the town (garlands, the fine food shop, the poster and the sweeper).
 */
public class TownLandscape extends Landscape {
	/**
	 * Public so other code can reach the street; created in doInit before the street life that
	 * takes it.
	 */
	public MainStreetPart mainStreet;
	public TownStreetLife streetLife;
	private DynamicWindModel windModel;
	/**
	 * Created here and shared with the fineFood part, which only uses it; disposed in doDispose.
	 */
	private LightModel shopLightModel;
	/**
	 * Null when the stage model has no sound manager.
	 */
	private TownSoundController soundController;

	@Override
	protected void doInit() {
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		windModel.setPlay(isPlay());

		LandscapeView view = new LandscapeView(this);
		// 1200 vector units fill 1280 pixels.
		view.setVectorScale(1.0666667f);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(300);
		// Pixels per meter follow the vector scale, so one meter stays 7.2352943 vector units
		// whatever the scale is.
		view.setPixelsPerMeter(view.getVectorScale() * 7.2352943f);
		setView(view);

		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		StaticObjectPart city = new StaticObjectPart("city", 3000);
		city.setParallaxDistance(3000);
		city.snowInWinter = true;
		book.add(city);
		NightLightsPart nightLights = new NightLightsPart("nightLights");
		nightLights.setParallaxDistance(3000);
		book.add(nightLights);
		OzerkiBuildingLightsPart buildings = new OzerkiBuildingLightsPart("buildings");
		buildings.setParallaxDistance(1500);
		book.add(buildings);

		// At 300, the same as the view's land distance, so the street moves exactly like the land.
		mainStreet = new MainStreetPart("secondLine");
		mainStreet.setParallaxDistance(300);
		book.add(mainStreet);

		GarlandsPart garlands = new GarlandsPart();
		garlands.setParallaxDistance(300);
		book.add(garlands);
		shopLightModel = new LightModel(getStageModel());
		LightedPart fineFood = new LightedPart("fineFood", shopLightModel);
		fineFood.setParallaxDistance(300);
		book.add(fineFood);
		PosterPart poster = new PosterPart("poster");
		poster.setParallaxDistance(300);
		book.add(poster);
		book.add(new NotableDatePart());

		// Built after mainStreet and given it, because the street life reads the main street's
		// doors when it starts.
		streetLife = new TownStreetLife("streetLife", mainStreet);
		streetLife.setParallaxDistance(300);
		book.add(streetLife);

		SweeperPart sweeper = new SweeperPart("sweeper");
		sweeper.setParallaxDistance(300);
		book.add(sweeper);

		BirdsPart birds = new BirdsPart(300, "birds", "streetLife");
		birds.setParallaxDistance(Float.POSITIVE_INFINITY);
		birds.birdType = "crow";
		book.add(birds);
		birds.setVectorHeight(150);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new Range(450, 780);
		airplanes.distanceRange = new Range(1000, 2500);
		book.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "secondLine");
		balloons.zRange = new Range(400, 1500);
		// 852 vector units is about 908.8 pixels at this view's scale; it lies between the car
		// street (818 to 848) and the near sidewalk (860 to 872) of the street life.
		balloons.setGroundLevel(view.getVectorScale() * 852);
		book.add(balloons);

		// Checked once here, so enabling the egg hunt later does not add the part to this scene.
		if (getStageModel().eggHuntModel.isEnabled()) book.add(new EggHuntPart());

		if (getStageModel().soundManager != null) {
			soundController = new TownSoundController(getStageModel(), windModel);
			soundController.setPlay(isPlay());
			soundController.start();
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		windModel.setPlay(play);
		if (soundController != null) soundController.setPlay(play);
	}

	@Override
	protected void doDispose() {
		windModel.dispose();
		// Disposed here because this landscape created it; fineFood only uses it.
		shopLightModel.dispose();
		if (soundController != null) {
			soundController.dispose();
			soundController = null;
		}
		super.doDispose();
	}
}

/*
 * doInit builds the scene once. It creates a wind model tied to the stage model and a view with
 * its scale and parallax. Under a season book it places the background, then the street life with
 * the house row, the town square and the pumpkins, then the birds, airplanes and balloons. The
 * wind model and the optional town sound controller follow the landscape's play state in
 * doContentPlay and are released in doDispose.
 */
package app.halloween;

import americana.street.AmericanaStreetLife;

import app.core.Range;
import app.town.cafe.row.StreetRowPart;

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
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Street;
import yo.lib.sound.town.TownSoundController;

/**
 * An American small town: two car streets with their sidewalks, the row of houses with the cafe
 * and the shop between them, the town square beyond, and the people, cars and motorbikes of the
 * street life. The houses and the square are parts of the street life, so that their doors are
 * places people go.
 */
public class AmericanaLandscape extends Landscape {
	public AmericanaStreetLife landscapePart;
	public StreetRowPart houseRow;
	public TownSquarePart townSquare;
	private DynamicWindModel windModel;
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
		view.setParallaxDistanceToLand(700);
		// With the scale above, this comes to about 1.0666667 × 7.2352943 ≈ 7.7176 pixels per
		// meter.
		view.setPixelsPerMeter(view.getVectorScale() * 7.2352943f);
		setView(view);

		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		StaticObjectPart background = new StaticObjectPart("background", 2000);
		background.setParallaxDistance(2000);
		background.snowInWinter = true;
		book.add(background);

		AmericanaStreetLife streetLife = new AmericanaStreetLife("streetLife");
		landscapePart = streetLife;
		// The street life sits at 700, the same distance the view gives the land, so it shifts
		// together with the land.
		streetLife.setParallaxDistance(700);
		// The house row stands between car street 0 and sidewalk 1.
		houseRow = new StreetRowPart(streetLife, (Street) streetLife.roads[1], (CarStreet) streetLife.roads[0]);
		streetLife.add(houseRow);
		townSquare = new TownSquarePart();
		streetLife.add(townSquare);
		streetLife.add(new HalloweenPumpkinPart2());
		book.add(streetLife);

		BirdsPart birds = new BirdsPart(300, "birds", "streetLife");
		birds.setParallaxDistance(Float.POSITIVE_INFINITY);
		birds.birdType = "crow";
		book.add(birds);
		birds.setVectorHeight(150);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new Range(450, 750);
		airplanes.distanceRange = new Range(1000, 2500);
		book.add(airplanes);

		BalloonsPart balloons = new BalloonsPart("balloons", "streetLife");
		balloons.zRange = new Range(350, 1200);
		// The ground level is scaled by the view's vector scale, so 815 becomes about 869.3.
		balloons.setGroundLevel(view.getVectorScale() * 815);
		book.add(balloons);

		// The controller is created only when the stage model has a sound manager. soundController
		// can therefore stay null, which is why doContentPlay and doDispose check it.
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
		// The wind model and sound are released before super.doDispose(). soundController is set
		// to null so that a later check skips it.
		windModel.dispose();
		if (soundController != null) {
			soundController.dispose();
			soundController = null;
		}
		super.doDispose();
	}
}

/*
 * Builds the pagoda scene once in doInit and keeps a wind model and an optional ambient sound
 * controller in step with the play state until disposal. doInit creates the wind model first,
 * because the sound controller is built on it. It then creates the view, the sky and a season book
 * under the land part, which holds every scenery part. doContentPlay forwards play changes to
 * both, and doDispose releases them before the base class disposes the rest.
 */
package app.main.landscape.catalog.pagoda;

import app.core.Range;
import app.stage.scene.AmbientSoundController;

import rs.lib.mp.display.Rectangle;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.ClassicWaterPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * An oriental garden: mountains far away, a pagoda by a lake with a bridge, paper lanterns that
 * glow at night, and pines in front.
 */
public class PagodaLandscape extends Landscape {
	/**
	 * The lake in vector units of the 960-wide landscape, below the horizon at 795.
	 */
	private static final Rectangle LAKE_BOUNDS = new Rectangle(0, 795, 960, 60);
	/**
	 * Created in doInit and disposed in doDispose; doContentPlay uses it without a null check.
	 */
	private DynamicWindModel windModel;
	/**
	 * Stays null when the stage model has no sound manager, hence the null checks in doContentPlay
	 * and doDispose.
	 */
	private AmbientSoundController ambientSound;

	@Override
	protected void doInit() {
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		// Starts in the landscape's current play state; later changes arrive through
		// doContentPlay.
		windModel.setPlay(isPlay());

		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(400);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		StaticObjectPart mountains = new StaticObjectPart("mountains", 5000);
		mountains.setParallaxDistance(5000);
		mountains.snowInWinter = true;
		book.add(mountains);

		// Read by the anonymous lake part below, so the lake bounds scale with the same view scale
		// as everything else.
		final float s = view.getVectorScale();
		ClassicWaterPart lake = new ClassicWaterPart() {
			@Override
			protected void doInitWater() {
				// At scale 1.5 the lake becomes 0, 1192.5, 1440, 90 in pixels.
				myWater.setBounds2(new Rectangle(LAKE_BOUNDS.getX() * s, LAKE_BOUNDS.getY() * s, LAKE_BOUNDS.getWidth() * s, LAKE_BOUNDS.getHeight() * s));
				setDistanceRange(400, 1200);
			}
		};
		// Same parallax distance as the pagoda, so the lake and the pagoda shift together when the
		// view pans.
		lake.setParallaxDistance(800);
		book.add(lake);

		StaticObjectPart pagoda = new StaticObjectPart("pagoda", 800);
		pagoda.setParallaxDistance(800);
		pagoda.snowInWinter = true;
		book.add(pagoda);
		StaticObjectPart bridge = new StaticObjectPart("bridge", 600);
		bridge.setParallaxDistance(600);
		book.add(bridge);

		GarlandPart lanterns = new GarlandPart("lanterns");
		lanterns.setParallaxDistance(600);
		lanterns.period = 3000;
		lanterns.setGlowAlpha(0.7f);
		book.add(lanterns);

		AirCoveredPart ground = new AirCoveredPart("ground_mc", 50f, 600f);
		ground.setParallaxDistance(400);
		ground.snowInWinter = true;
		book.add(ground);

		StaticObjectPart pines = new StaticObjectPart("pines", 400);
		pines.setParallaxDistance(400);
		pines.snowInWinter = true;
		book.add(pines);

		BirdsPart birds = new BirdsPart(500, "birds", "pines");
		birds.setVectorHeight(120);
		book.add(birds);

		AirplanesPart airplanes = new AirplanesPart();
		// The distance range of 1500 to 3000 puts planes behind the pagoda at 800 and in front of
		// the mountains at 5000.
		airplanes.yRange = new Range(500, 720);
		airplanes.distanceRange = new Range(1500, 3000);
		book.add(airplanes);

		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(400);
		pumpkin.setParallaxDistance(400);
		// Vector point 560, 905 at the pines' and ground's distance of 400.
		pumpkin.x = 560;
		pumpkin.y = 905;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 0.7f;
		book.add(pumpkin);

		// Without a sound manager no sound controller is made.
		if (getStageModel().soundManager != null) {
			ambientSound = new AmbientSoundController(getStageModel(), windModel);
			ambientSound.setPlay(isPlay());
			ambientSound.start();
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		// The base class handles the parts first; then the wind model and the sound follow the
		// same flag.
		super.doContentPlay(play);
		windModel.setPlay(play);
		if (ambientSound != null) ambientSound.setPlay(play);
	}

	@Override
	protected void doDispose() {
		// Disposed here because this landscape created it; the parts are left to super.doDispose.
		windModel.dispose();
		windModel = null;
		if (ambientSound != null) ambientSound.dispose();
		super.doDispose();
	}
}

/*
 * Builds the landscape the catalog lists as Airport: a sky, a land area with a stepped skyline,
 * and a season book holding every scenery part, from ground and trees to signs, beacons, lights,
 * city, sea, planes, birds and a pumpkin. Optional pieces are added only when the model supports
 * them: the egg hunt when enabled, ambient sound when the stage has a sound manager. Play state
 * and disposal are forwarded to the sound controller, and the flight part kept from init is used
 * again to stage a plane for screenshots and to prepare video capture.
 */
package app.landscape.parts;

import app.stage.buildings.CityPart;
import app.airport.AirportPart;
import app.airport.PlanePart;
import app.main.landscape.catalog.airport.sea.SeaPart;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLine;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;

public class SeasonalLandscape extends Landscape {
	
	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxDistanceToLand(200);
		setView(view);
		
		ClassicSkyPart sky = new ClassicSkyPart("sky");
		view.addSkyPart(sky);

		LandPart land = new LandPart("land");
		view.addLandPart(land);
		
		// Points run from x 0 to 960, the width in the Airport manifest, as a mostly stepped
		// outline where pairs of equal x values form vertical edges.
		SkyLine skyLine = new SkyLine(new Point2[]{
				new Point2(0, 680), new Point2(150, 680), new Point2(150, 760), new Point2(225, 760), new Point2(225, 620), new Point2(328, 620), new Point2(328, 730), new Point2(390, 730),
				new Point2(460, 740), new Point2(460, 780), new Point2(520, 780), new Point2(520, 700), new Point2(640, 700), new Point2(640, 770), new Point2(690, 770), new Point2(690, 670),
				new Point2(757, 670), new Point2(757, 800), new Point2(757, 810), new Point2(960, 810)
		});
		view.setSkyLine(skyLine);
		
		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		book.setServerResidenceForNativeLandscape(this, 0);
		land.add(book);

		AirCoveredPart ground = new AirCoveredPart("ground_mc", 10, 250);
		ground.snowInWinter = true;
		book.add(ground);
		ground.setParallaxDistance(200);
		
		StaticObjectPart trees = new StaticObjectPart("trees_mc", 400);
		trees.setParallaxDistance(400);
		book.add(trees);
		
		
		LandscapePart signs = new SignsGroup();
		signs.setParallaxDistance(200);
		book.add(signs);

		LandscapePart beaconRow = new BeaconRow();
		beaconRow.setParallaxDistance(200);
		book.add(beaconRow);
		
		LandscapePart lanterns = new LanternsGroup();
		lanterns.setParallaxDistance(250);
		book.add(lanterns);
		
		LandscapePart poles = new PolesGroup();
		poles.setParallaxDistance(250);
		book.add(poles);
		
		LandscapePart windSock = new WindSockPart();
		windSock.setParallaxDistance(200);
		book.add(windSock);
		
		book.add(new CityPart());
		
		LandscapePart sea = new SeaPart();
		sea.setParallaxDistance(280);
		book.add(sea);
		
		flightPart = new AirportPart();
		flightPart.setParallaxDistance(250);
		book.add(flightPart);
		
		// The birds get a distance of 600 - 200 = 400.
		BirdsPart birds = new BirdsPart(600 - 200, "birds", "ground_mc");
		birds.setParallaxDistance(400);
		book.add(birds);
		birds.setVectorHeight(1000);
		
		HalloweenPumpkinPart jo = new HalloweenPumpkinPart(200);
		jo.x = 310;
		jo.y = 940;
		jo.scaleRadiusPercent = 0.1f;
		jo.identityScale = 1;
		book.add(jo);
		
		// The egg hunt part needs beacon1_mc, which the beacon row added above provides.
		if (getStageModel().eggHuntModel.isEnabled()) {
			LandscapePart part = new EggHuntPart();
			book.add(part);
		}
		
		YoStageModel stage = getStageModel();
		if (stage.soundManager != null) {
			ambientSound = new AmbientSoundController(getStageModel());
			// The play state is set before start subscribes and applies the first volume.
			ambientSound.setPlaying(isPlay());
			ambientSound.start();
		}
		
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		if (ambientSound != null) ambientSound.setPlaying(value);
	}

	@Override
	protected void doDispose() {
		if (ambientSound != null) {
			ambientSound.dispose();
			ambientSound = null;
		}
		// The sound is disposed before the base class disposes the rest of the landscape.
		super.doDispose();
	}
	
	/**
	 * Works only after doInit, which sets flightPart.
	 */
	@Override
	public void setupScreenshot(String activePartName) {
		LandPart land = getView().land;
		LandscapePart planesPart = flightPart.getPlanes().getTakeOffPart();
		PlanePart pp = new PlanePart("Aerobus1");
		planesPart.add(pp);
		Actor planeDob = pp.getDob();
		planeDob.name = "screenshot-plane";
		float vectorScale = getView().getVectorScale();
		// With a vector scale of 2 and land 1920 wide, the plane sits at x 960 + 100 = 1060 and y
		// -400; -10 degrees is about -0.1745 radians, and scaleX -1 mirrors the plane
		// horizontally.
		planeDob.setWorldX(land.getWidth() / 2 + 50 * vectorScale);
		planeDob.setWorldY(-200 * vectorScale);
		float rotation = -10 * 3.1415926f/180;
		planeDob.setRotation(rotation);
		planeDob.setScaleX(-1);
		DisplayObjectContainer contentContainer = planeDob.getContainer();
		
		// show the plane's top light, half transparent
		DisplayObject emergeEffect = contentContainer.getChildByName("topLight_mc");
		emergeEffect.setVisible(true);
		emergeEffect.setAlpha(0.5f);
	}
	
	@Override
	public void setupVideoCapture(String activePartName) {
		flightPart.getPlanes().prepareVideoCapture();
	}
	
	private AmbientSoundController ambientSound;
	private AirportPart flightPart;
}

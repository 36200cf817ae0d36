/*
 * Builds a farm landscape. doInit() creates a parallax view with a sky and a land layer, puts most
 * scene parts into a SpriteTreeSeasonBook, and creates a DynamicWindModel. The wind model is
 * shared with an AmbientSoundController, which exists only when the stage model has a sound
 * manager. doContentPlay() and doDispose() forward play state and disposal to the wind model and,
 * when present, the sound controller. setupScreenshot() and setupVideoCapture() replace the moving
 * horses with fixed poses taken from the first walking area.
 */
package app.stage.scene;

import app.core.DisplayInfo;
import app.core.Range;

import rs.lib.util.CoreUtils;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

public class FarmLandscape extends Landscape {

	/**
	 * Passed as the first argument of the BirdsPart built in doInit().
	 */
	private static float birdsSpan = 600f;
	
	public HouseObjectPart house;
	public FlowerForegroundPart foreground;
	public BalloonsPart balloons;
	
	/**
	 * Stays null when the stage model has no sound manager, which is why every use is
	 * null-checked.
	 */
	private AmbientSoundController ambientSound;
	
	/**
	 * Created in doInit(), passed to the ambient sound controller, and nulled in doDispose().
	 * doContentPlay() dereferences it without a check, so it must not run before init or after
	 * dispose.
	 */
	private DynamicWindModel windModel;
	/**
	 * Kept as a field so the screenshot and video setups can rebuild its horses.
	 */
	private HorseWalkingPart horses;

	/**
	 * The base class is updated first, then wind, then sound, so all three share one play flag.
	 */
	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		windModel.setPlay(play);
		if (ambientSound != null)
			ambientSound.setPlay(play);
	}

	@Override
	protected void doDispose() {
		windModel.dispose();
		windModel = null;
		if (ambientSound != null)
			ambientSound.dispose();
		super.doDispose();
	}

	/**
	 * The order matters at the end: the wind model must exist before the ambient sound controller
	 * that takes it. Both the wind model and the controller start from myIsContentPlay, so play
	 * state set before init is honoured.
	 */
	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(500);
		setView(view);

		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);

		LandscapePart book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		windModel.setPlay(myIsContentPlay);

		balloons = new BalloonsPart("balloons", "trees_mc");
		// The ground level is given in vector units and scaled to the view. For example, at vector
		// scale 2 it becomes 1710.
		balloons.setGroundLevel(855 * getView().getVectorScale());
		book.add(balloons);
		
		book.add(new GardenDecorPart());
		
		LandscapePart treeContainer = new SingleTreeContainerPart("singleTreeContainer_mc");
		treeContainer.setParallaxDistance(500);
		book.add(treeContainer);
		
		// HouseObjectPart.PARALLAX_DISTANCE is reused below for the trees, fence, new-year tree
		// constructor and garland, so these layers move together.
		house = new HouseObjectPart("house_mc");
		house.setParallaxDistance(HouseObjectPart.PARALLAX_DISTANCE);
		book.add(house);

		StaticObjectPart obj = new StaticObjectPart("trees_mc", HouseObjectPart.PARALLAX_DISTANCE);
		obj.setParallaxDistance(HouseObjectPart.PARALLAX_DISTANCE);
		obj.snowInWinter = true;
		book.add(obj);

		obj = new StaticObjectPart("distantFence_mc", HouseObjectPart.PARALLAX_DISTANCE);
		obj.setParallaxDistance(HouseObjectPart.PARALLAX_DISTANCE);
		book.add(obj);
		
		AirCoveredPart airObj = new AirCoveredPart("ground_mc", 50f, 1000f);
		airObj.setDistance(5000f);
		airObj.setParallaxDistance(500);
		book.add(airObj);
		airObj.snowInWinter = true;

		horses = new HorseWalkingPart("horses");
		horses.setDistance(500f);
		horses.setParallaxDistance(500);
		book.add(horses);

		// The constructor takes the house distance, but the parallax distance is then set to 700.
		NewyearTreePart part = new NewyearTreePart(HouseObjectPart.PARALLAX_DISTANCE, "newyearTree", null);
		part.vectorX = 630;
		part.vectorY = 910;
		part.scale = 1.3f;
		part.setParallaxDistance(700);
		book.add(part);
		
		// The foreground is added to the land part directly, not to the season book. Its assets
		// directory is derived from the stage model's clipDir.
		foreground = new FlowerForegroundPart("foreground");
		foreground.assetsDir = getStageModel().clipDir + "/stage/foreground/burdocks";
		foreground.setParallaxDistance(300);
		land.add(foreground);
		
		BirdsPart birds = new BirdsPart(birdsSpan, "birds", "trees_mc");
		birds.birdType = "crow";
		birds.setVectorHeight(125);
		book.add(birds);
		
		SnowmanPart snowman = new SnowmanPart("snowman");
		snowman.vectorX = 330;
		snowman.vectorY = 930;
		book.add(snowman);
		snowman.setParallaxDistance(500);

		AirplanesPart airplanes = new AirplanesPart();
		// Airplanes are confined to vertical positions 550–750 and distances 1200–2000.
		airplanes.yRange = new Range(550, 750);
		airplanes.distanceRange = new Range(1200, 2000);
		book.add(airplanes);
		
		GarlandPart g = new GarlandPart("garland_mc");
		g.setParallaxDistance(HouseObjectPart.PARALLAX_DISTANCE);
		book.add(g);
		
		HalloweenPumpkinPart p = new HalloweenPumpkinPart(1000);
		p.setParallaxDistance(500);
		p.x = 340;
		p.y = 930;
		p.scaleRadiusPercent = 0.1f;
		p.identityScale = 0.75f;
		book.add(p);

		// Egg hunt content is added only when its model reports enabled.
		if (getStageModel().eggHuntModel.isEnabled())
			book.add(new EggHuntPart());
		
		// setPlay() is applied before start(), so the first updateSounds() already runs under the
		// current play state.
		if (getStageModel().soundManager != null) {
			ambientSound = new AmbientSoundController(getStageModel(), windModel);
			ambientSound.setPlay(myIsContentPlay);
			ambientSound.start();
		}
	}

	/**
	 * Clears the horse container and, for names "0" and "1", places three horses in fixed tracks
	 * and positions. Coordinates are vector units times vscale; for example, at vscale 2, x
	 * 82.089554 becomes about 164.18. Tablets and other devices use separate layouts, and any
	 * other name leaves the container empty.
	 */
	@Override
	public void setupScreenshot(String name) {
		WalkingHorsePart c;
		Horse h0;
		Horse h;
		// areas is assigned in HorseWalkingPart.doStart(), so this needs the part started. Index 0
		// is the left area.
		HorseWalkingArea a0 = horses.areas.get(0);
		// Only display children are removed here, while setupVideoCapture() calls removeAll().
		horses.getContentContainer().removeChildren();
		float vscale = getView().getVectorScale();
		if (DisplayInfo.isTablet) {
			if (CoreUtils.areEqual(name, "0")) {
				c = horses.createHorsePart(0, a0);
				horses.add(c);
				h = c.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
				h.setWorldX(vscale * 82.089554f);
				float y = vscale * 860.44775f;
				h.setWorldY(y);

				c = horses.createHorsePart(1, a0);
				horses.add(c);
				h = c.getHorse();
				h.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
				h.setDirection(1);
				h.setWorldX(vscale * 820.8955f);
				h.setWorldY(y);
				
				c = horses.createHorsePart(1, a0);
				horses.add(c);
				h = c.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				h.setDirection(1);
				h.setWorldX(vscale * 671.6418f);
				h.setWorldY(vscale * 895.52234f);
				// Scales are relative to each horse's own getDobScale(): here 1.5 times its
				// default.
				h.setScale(h.getDobScale() * 1.5f);
			}
			else if (CoreUtils.areEqual(name, "1")) {
				c = horses.createHorsePart(0, a0);
				horses.add(c);
				h0 = c.getHorse();
				h0.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
				h0.setWorldX(vscale * 320.8955f);
				h0.setWorldY(vscale * 869.40295f);
				
				c = horses.createHorsePart(1, a0);
				horses.add(c);
				h = c.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				h.setWorldX(vscale * 82.089554f);
				h.setWorldY(vscale * 873.1343f);
				h.setScale(h.getDobScale() * 1.3f);
				
				c = horses.createHorsePart(1, a0);
				horses.add(c);
				h = c.getHorse();
				h.getTrackStack().selectTrackByName("graze_left");
				h.setDirection(1);
				h.setWorldX(vscale * 783.5821f);
				h.setWorldY(vscale * 860.44775f);
			}
			// Tablet layouts return here, so the phone layouts below run only when
			// DisplayInfo.isTablet is false.
			return;
		}

		WalkingHorsePart h1;
		if (CoreUtils.areEqual(name, "0")) {
			c = horses.createHorsePart(0, a0);
			horses.add(c);
			h0 = c.getHorse();
			h0.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
			h0.setWorldX(vscale * 253.73134f);
			h0.setWorldY(vscale * 865.67163f);

			c = horses.createHorsePart(1, a0);
			horses.add(c);
			h1 = c;
			h = h1.getHorse();
			h.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
			h.setDirection(1);
			h.setWorldX(vscale * 708.9552f);
			h.setWorldY(vscale * 860.44775f);
			h.setScale(h.getDobScale() * 0.9f);

			c = horses.createHorsePart(1, a0);
			horses.add(c);
			h = c.getHorse();
			h.getTrackStack().selectTrackByName("graze_left");
			h.setDirection(1);
			h.setWorldX(vscale * 634.32837f);
			h.setWorldY(vscale * 880.597f);
			h.setScale(h.getDobScale() * 1.1f);
		}
		else if (CoreUtils.areEqual(name, "1")) {
			c = horses.createHorsePart(0, a0);
			horses.add(c);
			h0 = c.getHorse();
			h0.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
			h0.setWorldX(vscale * 320.8955f);
			h0.setWorldY(vscale * 869.40295f);

			c = horses.createHorsePart(1, a0);
			horses.add(c);
			h1 = c;
			h = h1.getHorse();
			h.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
			h.setDirection(1);
			h.setWorldX(vscale * 708.9552f);
			h.setWorldY(vscale * 860.44775f);
			h.setScale(h.getDobScale() * 0.9f);
			
			c = horses.createHorsePart(1, a0);
			horses.add(c);
			h = c.getHorse();
			h.getTrackStack().selectTrackByName("graze_left");
			h.setDirection(2);
			h.setWorldX(vscale * 634.32837f);
			h.setWorldY(vscale * 880.597f);
			h.setScale(h.getDobScale() * 1.1f);
		}
	}

	/**
	 * Replaces all horses with two posed horses at the same y, then calls browse() on each part
	 * after positioning it.
	 */
	@Override
	public void setupVideoCapture(String name) {
		WalkingHorsePart c;
		Horse h;
		HorseWalkingArea a0 = horses.areas.get(0);
		horses.removeAll();
		c = horses.createHorsePart(0, a0);
		horses.add(c);
		h = c.getHorse();
		h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
		float vscale = getView().getVectorScale();
		h.setWorldX(vscale * 82.089554f);
		float y = vscale * 860.44775f;
		h.setWorldY(y);
		c.browse();

		c = horses.createHorsePart(1, a0);
		horses.add(c);
		h = c.getHorse();
		h.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
		h.setDirection(1);
		h.setWorldX(vscale * 820.8955f);
		h.setWorldY(y);
		c.browse();
	}
}

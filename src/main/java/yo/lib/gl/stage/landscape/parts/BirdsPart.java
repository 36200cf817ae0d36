/*
 * Shows a flock of birds above the sky horizon while it is light enough for people and the weather
 * allows it. update rolls a random maximum bird count, then creates or disposes the BirdHost to
 * match. It keeps the host's bird limit and colour transform in step with the stage model. Attach
 * and stage deltas flagged all or light run update, detach disposes the host, and the play state
 * is passed on to the host.
 */
package yo.lib.gl.stage.landscape.parts;

import app.core.DebugLog;
import app.render.TextureRegion;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.birds.BirdHost;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;

public class BirdsPart extends LandscapePart {
	public String birdType = "crow";
	private BirdHost myHost;
	private float myDistance;

	private int myBirdsMaxCount = 0;
	private float myVectorHeight = 0;

	/**
	 * Defaults to a parallax distance of 2000, id "birds" and no type.
	 */
	public BirdsPart() {
		this(2000, "birds", null);
	}

	/**
	 * The host spans the land width, and its bottom edge sits on the sky-horizon level, because y
	 * is cap minus the scaled height.
	 */
	private void addHost() {
		float yoScale = getVectorScale();
		DisplayObjectContainer parent = getContentContainer();
		if (parent == null) {
			DebugLog.logSevere("BirdsPart.updateClipLife(), parent instanceof missing");
		}
		LandPart land = getView().land;
		float cap = land.getSkyHorizonLevel();
		float capWidth = land.getWidth();
		float height = myVectorHeight * yoScale;
		TextureRegion[] textures = getYostage().getTextureController().landscapeShareTask.getSpriteTree().buildTexturesForKey("SimpleBird");
		myHost = new BirdHost(textures, getSoundManager());
		myHost.setBirdType(birdType);
		// Minimum and maximum speed are equal, so all birds fly at 20 units times the vector
		// scale.
		float g = 20 * yoScale;
		myHost.birdsMinSpeed = g;
		myHost.birdsMaxSpeed = g;
		myHost.setBirdsMaxNumber(myBirdsMaxCount);
		// Bird size shrinks with distance: at vector scale 1 and the default distance 2000 this
		// gives 0.1.
		myHost.birdsScale = yoScale * 200 / myDistance;
		myHost.setX(0);
		myHost.setY(cap - height);
		myHost.init(capWidth, height, 10);
		myHost.saturate();
		parent.addChild(myHost);
		myHost.setPlay(isPlay());
		updateCt();
	}

	@Override
	protected void doAttach() {
		update();
	}

	public boolean processKey() {
		return false;
	}
	
	@Override
	protected void doDetach() {
		updateHostLife(false);
	}

	@Override
	protected void doPlay(boolean value) {
		if (myHost == null) return;
		myHost.setPlay(isPlay());
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!delta.all && !delta.light) return;
		update();
	}

	public BirdsPart(float distance, String id, String type) {
		super(id, type);
		myDistance = distance;
		setParallaxDistance(distance);
	}

	public void setVectorHeight(float value) {
		myVectorHeight = value;
	}
	
	/**
	 * The count is rolled again on every update, so the host's limit can change even when
	 * visibility does not.
	 */
	private void update() {
		boolean visible = !stageModel.light.isDarkForHuman();
		myBirdsMaxCount = 0;
		if (visible) {
			myBirdsMaxCount = computeBirdsMaxCount();
		}

		// A zero count from the weather rules hides the birds just as darkness does.
		if (myBirdsMaxCount == 0) {
			visible = false;
		}

		updateHostLife(visible);

		if (!visible) return;
		if (myHost == null) return;

		updateCt();
		myHost.setBirdsMaxNumber(myBirdsMaxCount);
	}
	
	private void updateCt() {
		stageModel.findColorTransform(myHost.ctv, myDistance);
		myHost.ctvUpdated();
	}

	private int computeBirdsMaxCount() {
		// floor(4 + 4 * random) gives 4 to 7 birds, and a 2% chance raises this to 12.
		int maxCount = (int)Math.floor(4 + 4 * Math.random());
		if (Math.random() < 0.02) {
			maxCount = 12;
		}
		MomentWeather w = stageModel.momentModel.weather;
		// Without weather data the random count is used as it is.
		if (!w.have) return maxCount;
		float t = w.temperature.getValue();
		if (!Float.isNaN(t) && (t < -10 || t > 30)) {
			return 0;
		}
		float v = w.wind.speed.getValue();
		// Wind above 15 removes all birds; wind above 10 sets exactly 5, even over a roll of 12.
		if (v > 10) {
			if (v > 15) {
				return 0;
			}
			maxCount = 5;
		}
		// Light precipitation caps the count at 5, for example a roll of 7 becomes 5.
		if (w.sky.precipitation.have() && "light".equals(w.sky.precipitation.intensity)) {
			maxCount = Math.min(maxCount, 5);
		}
		
		return maxCount;
	}

	private void updateHostLife(boolean add) {
		// Nothing happens when the host's presence already matches the request, so repeated calls
		// neither rebuild nor dispose twice.
		if ((myHost != null) == add) return;
		if (!add) {
			if (myHost != null) {
				myHost.dispose();
				myHost = null;
			}
			return;
		}
		addHost();
	}
}

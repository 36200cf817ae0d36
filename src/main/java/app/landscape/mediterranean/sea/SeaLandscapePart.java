/*
 * Builds the sea scene. The constructor adds water, the yacht and motor vessel spawners, birds,
 * mist, a beacon and three static steep clips as children. One FlingPhysics model, resting at
 * baseHeight, is shared as the projector for every vessel sprite. On attach it creates one empty
 * channel container per steep config, which the spawners fill with vessels by index, and on detach
 * it removes those containers again.
 */
package app.landscape.mediterranean.sea;

import app.core.DebugLog;
import app.core.FlingPhysics;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SeaLandscapePart extends LandscapePart {
	public static float parallaxDistance = 800;
	public static float baseHeight = 120;
	public static final float[] steepXPositions = new float[] {600, 680, 1500};
	/**
	 * Channels are indexed by position in this array. The name is the clip each channel is
	 * inserted before; null appends the channel instead.
	 */
	public static SteepConfig[] steepConfigs = new SteepConfig[] {
			new SteepConfig(76.3f, 895.3f, 0, 0, 265, 655, null),
			new SteepConfig(71.3f, 851.3f, 0, 0, 785, 800, "steep1_mc"),
			new SteepConfig(76.3f, 613.3f, 0, 0, 1055, 1535, "steep2_mc"),
			new SteepConfig(51.300003f, 514.3f, 0, 0, 2200, 2200, "steep3_mc")
	};
	public static float seaLevelY = 200;

	private SeaBirdsPart seaBirds;
	private SeaWaterPart waterPart;
    private FlingPhysics seaModel = new FlingPhysics();
    private SeaMistPart seaMist;
    private YachtSpawner yachtSpawner;
	private MotorVesselSpawner motorVesselSpawner;
	private BeaconPart seaSound;
    private DisplayObjectContainer[] channelClips;

	public SeaLandscapePart() {
		super("sea_mc");
		seaModel.setRestPosition(baseHeight);
		seaModel.setStartVelocity(150);
		setParallaxDistance(parallaxDistance);
		waterPart = new SeaWaterPart();
		add(waterPart);

		yachtSpawner = new YachtSpawner();
		add(yachtSpawner);

		seaBirds = new SeaBirdsPart();
		add(seaBirds);

		motorVesselSpawner = new MotorVesselSpawner();
		add(motorVesselSpawner);

		seaMist = new SeaMistPart();
		add(seaMist);

		seaSound = new BeaconPart();
		// Web builds keep the beacon part paused at angle 350.
		if (DebugLog.isWebBuild) {
			seaSound.setPlay(false);
			seaSound.setAngle(350);
		}
		add(seaSound);

		// Adds steep1_mc, steep2_mc and steep3_mc at x 600, 680 and 1500.
		for(int i = 0; i< steepXPositions.length; i++) {
			float x = steepXPositions[i];
			add(new StaticObjectPart("steep" + (i + 1) + "_mc", x));
		}

	}

	public FlingPhysics getSeaModel() {
		return seaModel;
	}

	public DisplayObjectContainer[] getChannels() {
		return channelClips;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer mc = getContentContainer();

		// Creates one channel per config, so four configs give channel1_mc to channel4_mc.
		channelClips = new DisplayObjectContainer[steepConfigs.length];
		for(int i = 0; i < steepConfigs.length; i++) {
			SteepConfig config = steepConfigs[i];
			int index = i + 1;
			String name = "channel" + index + "_mc";
			DisplayObjectContainer clip = new DisplayObjectContainer();
			clip.name = name;
			// place the channel below its steep so the steep covers the vessels
			String beforeName = config.insertBeforeName;
			if (beforeName != null) {
				DisplayObject before = mc.getChildByName(beforeName);
				// Example: inserting at steep2_mc's index shifts steep2_mc up one place, so it
				// draws above the channel. With a null name the channel is appended last and draws
				// above all other children.
				mc.addChildAt(clip, mc.getChildren().indexOf(before));
			}
			else {
				mc.addChild(clip);
			}
			channelClips[i] = clip;
		}
	}

	@Override
	protected void doDetach() {
		for(int i = 0; i < channelClips.length; i++) {
			DisplayObject clip = channelClips[i];
			clip.parent.removeChild(clip);
		}
		// The array is replaced with an empty one, so channel lookups by index only work while the
		// landscape is attached.
		channelClips = new DisplayObjectContainer[0];
	}
}

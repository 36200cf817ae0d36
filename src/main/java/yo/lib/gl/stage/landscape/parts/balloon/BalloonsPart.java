/*
 * Spawns balloon actors into this part's content container and tracks how many are still alive. On
 * attach, the part lays out a spawn rectangle from the sky model, may seed one balloon and arms
 * the spawn timer. Each timer tick spawns a balloon at a screen edge and re-arms the timer, while
 * canSpawn gates spawning on wind, play state, weather and haveFun. Each created balloon raises
 * myCount, and a dispose listener lowers it again; startFiesta reads that count. Sky size changes
 * and setGroundLevel re-run layoutBounds.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.core.DebugLog;
import app.core.FlingPhysics;
import app.core.Range;
import app.events.ValueEvent;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Spawns and manages balloons flying in the sky
 */
public class BalloonsPart extends LandscapePart {
	/**
	 * Depth range from which randomiseTargetZ draws each balloon's world Z.
	 */
	public Range zRange = new Range(600, 1200);
	public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);
	private FlingPhysics myProjector;
	/**
	 * Only a full change or a size change moves the bounds; other sky changes are ignored.
	 */
	private Listener onSkyChange = (e) -> {
		SkyModelDelta delta = (SkyModelDelta)((ValueEvent)e).value;
		boolean isDelta = delta.all || delta.size;
		if (!isDelta)return;
		layoutBounds();

	};
	/**
	 * Spawns one balloon at a screen edge, then lets updateNextSpawn either re-arm the timer with
	 * a new random delay or stop it.
	 */
	private Listener tickSpawn = (e) -> {
		spawnBalloon(true);
		updateNextSpawn();
	};
	/**
	 * NaN means no ground level was given, so layoutBounds leaves the sky height unchanged.
	 */
	private float myGroundLevel = Float.NaN;

	/**
	 * Fires when the next balloon is due to spawn
	 */
	private Timer mySpawnTimer = new Timer(1000, 1);

	/**
	 * Balloons created and not yet disposed; startFiesta refuses to run when this is above 5.
	 */
	private int myCount = 0;
	private Listener onBalloonDisposed = new rs.lib.mp.event.Listener<ActorEvent>() {
		@Override
		public void onEvent(ActorEvent event) {
			// Unregistering here means each balloon lowers the count at most once.
			event.actor.onDisposed.remove(this);
			myCount--;
		}
	};

	private Rectangle myBounds = new Rectangle(0, 0, 200, 200);

	private BalloonFactory myBalloonFactory;

	public BalloonsPart(String name) {
		this(name, null);
	}

	public BalloonsPart(String name, String licenseInfoUrl) {
		super(name, licenseInfoUrl);
	}

	/**
	 * Example: wind 10 at -5 degrees passes, wind 1 or 16 fails, and -16 degrees fails while -15
	 * passes. Rain, snow or hail return false before the other checks are combined.
	 */
	private boolean canSpawn() {
		// The absolute value lets wind from either direction qualify, with both limits inclusive.
		boolean canSpawn = Math.abs(stageModel.getWindSpeed2d()) >= 2 && Math.abs(stageModel.getWindSpeed2d()) <= 15;
		canSpawn = canSpawn && isPlay();
		MomentWeather weather = stageModel.momentModel.weather;
		if (weather.sky.precipitation.isRain() || weather.sky.precipitation.isSnow() || weather.sky.precipitation.isHail()) {
			return false;
		}

		canSpawn = canSpawn && !(weather.temperature.getValue() < -15);
		canSpawn = canSpawn && stageModel.haveFun();
		return canSpawn;
	}

	public void spawnBalloon(boolean side) {
		// This balloon only supplies its size; randomiseBalloon also bumps myCount and registers a
		// dispose listener, both undone once the size is read, and spawnBalloon(x, y) creates a
		// second balloon.
		Actor balloon = randomiseBalloon();
		float x = 0;
		// With side true the balloon starts just off-screen by half its scaled width; with side
		// false it starts at a random x inside the bounds.
		if(side) {
			// Example: width 100 and scale 0.5 give x = -25 on the left, or bounds width + 25 when
			// the wind is negative.
			x = 0 - balloon.getWidth() * balloon.getDobScale()/2;
			if(stageModel.getWindSpeed2d() < 0) {
				x = myBounds.getWidth() + balloon.getWidth() * balloon.getDobScale()/2;
			}
		}
		else {
			x = (float)(myBounds.getX() + Math.random() * myBounds.getWidth());
		}
		balloon.onDisposed.remove(onBalloonDisposed);
		myCount--;
		// The height is drawn uniformly over the bounds for both the edge and the interior case.
		float y = (float)(myBounds.getY() + (Math.random() * myBounds.getHeight()));
		spawnBalloon(x, y);
	}

	/**
	 * Also records the new balloon as the target of debugZoomIn and debugZoomOut.
	 */
	private void spawnBalloon(float x, float y) {
		Balloon balloon = randomiseBalloon();
		balloon.setScreenX(x);
		balloon.setScreenY(y);
		balloon.setScale(getVectorScale());
		balloon.setWorldZ(randomiseTargetZ());
		getContentContainer().addChild(balloon);
		myDebugBalloon = balloon;
	}

	private Balloon myDebugBalloon;

	public void spawnDebugBalloon() {
		float x = myBounds.getX() + myBounds.getWidth()/2;
		float y = (float)(myBounds.getY() + (Math.random() * myBounds.getHeight()));
		spawnBalloon(x, y);
	}

	private void debugZoomIn() {
		myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() - 10);
	}

	private void debugZoomOut() {
		myDebugBalloon.setWorldZ(myDebugBalloon.getWorldZ() + 10);
	}

	public Rectangle getBounds() {
		return myBounds;
	}

	/**
	 * Rebuilds myBounds in place: sky size times sky scale is converted from landscape space to
	 * global space, then into the parent container's local space.
	 */
	private void layoutBounds() {
		SkyModel sky = getView().getSkyModel();
		Rectangle r = myBounds;
		r.setX(0);
		r.setY(0);
		r.setWidth(sky.getWidth() * sky.getScale());
		r.setHeight(sky.getHeight() * sky.getScale());
		r = getLandscape().rectLocalToGlobal(r, r);
		r = parent.getContentContainer().rectGlobalToLocal(r, r);

		float horizonLevel = getView().land.getSkyHorizonLevel();
		if (!Float.isNaN(myGroundLevel)) {
			// Example: horizon 300 and ground 380 make the bounds 80 taller, reaching down to the
			// ground.
			float superDy = myGroundLevel - horizonLevel;
			r.setHeight(r.getHeight() + superDy);
		}
	}

	@Override
	protected void doInit() {
		// The balloon factory below needs the stage model, so init fails at once without it.
		if(stageModel == null) {
			throw new RuntimeException("this.stageModel is null");
		}
		myBalloonFactory = new BalloonFactory(stageModel);
	}

	public float randomiseTargetZ() {
		return RandomUtils.randomFloat(zRange);
	}

	/**
	 * Each call raises myCount and registers the dispose listener, so a caller that throws the
	 * balloon away must undo both.
	 */
	private Balloon randomiseBalloon() {
		DisplayObjectContainer sprite = (DisplayObjectContainer)getYostage().getTextureController().aircraftsTask.getSpriteTree().buildDobForKey(Balloon.SYMBOL_ID);
		myBalloonFactory.randomiseBalloon(sprite);

		Balloon balloon = new Balloon(this, sprite);
		myCount++;
		balloon.onDisposed.add(onBalloonDisposed);
		balloon.setProjector(myProjector);
		balloon.autodispose = true;
		balloon.autoHeatControl = true;
		balloon.autoZFloat = true;

		return balloon;
	}

	private void saturate() {
		if(!stageModel.haveFun()) return;
		if(!canSpawn()) return;
		// Gives a 10% chance, per attach, to place one balloon inside the bounds right away.
		if(Math.random() < 0.1) {
			spawnBalloon(false);
		}
	}

	public void startFiesta() {
		if(!isContentSet()) return;
		// Six or more live balloons skip the fiesta, and exactly five still launch twelve more.
		if(myCount > 5) {
			DebugLog.logInfo("Fiesta skipped because there are more than 5 balloons");
			return;
		}
		for (int i = 0; i < 12; ++i) {
			spawnFiestaBalloon();
		}
	}

	private void spawnFiestaBalloon() {
		Balloon balloon = randomiseBalloon();
		balloon.fiestaLaunch = true;
		float scale = getVectorScale();
		// vy ranges from -15 to -40, scaled, and the balloon starts below the bottom of the bounds
		// by its scaled height.
		balloon.vy = (float)((-15 - Math.random() * 25) * scale);
		balloon.setWorldZ(randomiseTargetZ());
		balloon.setScreenX(fiestaSpawnScreenXRandomizer.randomize());
		balloon.setScreenY(myBounds.getY() + myBounds.getHeight() + balloon.getHeight() * balloon.getDobScale());
		getContentContainer().addChild(balloon);
	}

	private void updateNextSpawn() {
		if(!canSpawn()) {
			mySpawnTimer.stop();
			return;
		}
		// A pending spawn keeps its delay and is not rescheduled.
		if(mySpawnTimer.isRunning()) {
			return;
		}
		// The delay falls between 5 and 2700 seconds and is converted to milliseconds.
		long checkIn = (long)(1000*RandomUtils.randomLerp(5, 2700));
		mySpawnTimer.setDelay(checkIn);
		mySpawnTimer.start();
	}


	public void setGroundLevel(float value) {
		myGroundLevel = value;
		// Before attach the value is only stored; doAttach's layoutBounds applies it.
		if(!isAttached) return;
		layoutBounds();

	}

	@Override
	protected void doAttach() {
		myProjector = new FlingPhysics();

		float scale = getVectorScale();
		myProjector.setFrictionFromSize((int)(1024 * scale), (int)(1024 * scale), 500);
		myProjector.setStartVelocity(400);
		myProjector.setFrictionEnabled(false);
		myProjector.setScrollEnabled(false);

		SkyModel sky = getView().getSkyModel();

		// Bounds come first because saturate and every spawn position read them.
		layoutBounds();
		saturate();
		updateNextSpawn();
		sky.onChange.add(onSkyChange);
		mySpawnTimer.getOnTick().add(tickSpawn);
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		// Pausing cancels the pending spawn, and canSpawn then keeps updateNextSpawn from
		// restarting it.
		if(!value) {
			mySpawnTimer.stop();
		}

		updateNextSpawn();
	}

	@Override
	protected void doDetach() {
		SkyModel sky = getView().getSkyModel();
		sky.onChange.remove(onSkyChange);
		mySpawnTimer.getOnTick().remove(tickSpawn);
	}

	@Override
	protected boolean doSpecialEvent (String name) {
		// Each known event name triggers its action and returns true; unknown names return false.
		if (CoreUtils.areEqual(name, "fiesta")) {
			startFiesta();
			return true;
		}

		if (CoreUtils.areEqual(name, "spawnBalloon")) {
			spawnBalloon(false);
			return true;
		}

		if (CoreUtils.areEqual(name, "spawnDebugBalloon")) {
			spawnDebugBalloon();
			return true;
		}

		return false;
	}

	public static class FiestaSpawnScreenXRandomizer {

		protected final BalloonsPart myHost;

		public FiestaSpawnScreenXRandomizer(BalloonsPart myHost) {
			this.myHost = myHost;
		}

		public float randomize() {
			Rectangle b = myHost.getBounds();
			float x = b.getX();
			// Picks an x across the bounds width, offset by the bounds' left edge.
			float screenX = x + RandomUtils.randomLerp(0, b.getWidth());
			return screenX;
		}

	}

}

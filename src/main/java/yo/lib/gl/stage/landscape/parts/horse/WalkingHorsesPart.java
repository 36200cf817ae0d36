/*
 * Spawns and manages up to two walking animals on a landscape, and can preload the animal sources
 * they are drawn from. mySources holds one source per role: role 0 is used for horses and role 1
 * for cows. On attach, the part takes whatever sources the landscape already holds. If the role-0
 * source is missing, it arms a preload timer whose tick requests a source, and the ready callback
 * stores it. A second, spawn timer adds one animal walking in and then re-arms itself through
 * updateNextSpawn, which stops it once the cap is reached, outside play, or in winter.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import java.util.ArrayList;

import app.core.DebugLog;
import app.render.AnimatedTexture;
import app.core.thread.SubTask;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorHandler;
import rs.lib.gl.display.HorseSource;
import rs.lib.core.Debug2;
import rs.lib.core.DisplayDensity;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class WalkingHorsesPart extends LandscapePart {
	private static final long FIRST_PRELOAD_IGNITION_DELAY = 1000L;
	private static final long SECOND_PRELOAD_IGNITION_DELAY = 1000L;
	public ArrayList<HorseWalkingArea> areas;
	private SubTask myRolesLoadedTask;
	/**
	 * Counts ready callbacks for the two requests made in doCreatePreloadTask. The preload task
	 * completes on the second callback, whichever role answers it.
	 */
	private HorseSource.ReadyListener onRoleLoaded = new HorseSource.ReadyListener() {
		@Override
		public void onReady(HorseSource source) {
			WalkingHorsesPart.this.myRoleLoadedCount++;
			if (WalkingHorsesPart.this.myRoleLoadedCount == 2) {
				WalkingHorsesPart.this.myRolesLoadedTask.done();
			}
		}
	};
	private int myRoleLoadedCount = 0;
	/**
	 * Runs when the preload ignition timer fires and requests the source for the pending role. A
	 * value of -1 means nothing is pending, so the tick is logged and ignored.
	 */
	private Listener<Event> tickIgnitePreload = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (WalkingHorsesPart.this.myRoleToPreload == -1) {
				DebugLog.logSevere("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");

				return;
			}
			WalkingHorsesPart.this.myLandscape
					.requestHorseSource(WalkingHorsesPart.this.myRoleToPreload, WalkingHorsesPart.this.onMovieClipVectorSourceReady);
		}
	};
	/**
	 * Results that arrive after detach, or that are null, are dropped. Otherwise the source goes
	 * into the pending role's slot and the pending role is cleared to -1, so a later tick requests
	 * nothing; the spawn timer is then re-evaluated unless it is winter.
	 */
	private HorseSource.ReadyListener onMovieClipVectorSourceReady = new HorseSource.ReadyListener() {
		@Override
		public void onReady(HorseSource source) {
			if (!(WalkingHorsesPart.this.isAttached)) {
				return;
			}
			if (source == null) {
				return;
			}
			if (WalkingHorsesPart.this.myRoleToPreload == -1) {
				DebugLog.logSevere("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
				return;
			}
			WalkingHorsesPart.this.mySources[WalkingHorsesPart.this.myRoleToPreload] = source;
			int role = WalkingHorsesPart.this.myRoleToPreload;
			WalkingHorsesPart.this.myRoleToPreload = -1;
			if (!(WalkingHorsesPart.this.canLive()))
				return;
			WalkingHorsesPart.this.updateNextSpawn();
		}
	};
	/**
	 * Each tick adds one animal that walks in and then re-arms the timer; updateNextSpawn stops it
	 * instead once the cap is reached.
	 */
	private Listener<Event> tickSpawn = new Listener<Event>() {
		@Override
		public void onEvent(Event value) {
			if (DebugLog.isWebBuild)
				return;
			WalkingHorsesPart.this.spawnEntrance();
			WalkingHorsesPart.this.updateNextSpawn();
		}
	};
	public float distanceScale = 1.0F;
	private HorseSource[] mySources = new HorseSource[2];
	/**
	 * Holds the role awaiting a preload, or -1 when none is pending.
	 */
	private int myRoleToPreload = -1;
	/**
	 * Neither count is ever decremented here, so both are totals over the part's life, not live
	 * counts.
	 */
	private int myCowCount = 0;
	private int myHorseCount = 0;
	private Timer myPreloadIgnitionTimer;
	private Timer mySpawnTimer;

	public WalkingHorsesPart(String name) {
		this(name, null);
	}

	public WalkingHorsesPart(String name, String template) {
		super(name, template);
		setDistance(1000.0F);

		// Both timers begin with a 1000 ms delay; the delay is set again before each start.
		this.myPreloadIgnitionTimer = new Timer(1000L, 1);

		this.mySpawnTimer = new Timer(1000L, 1);
	}

	/**
	 * Picks an area at random but avoids the first child's area when more than one area exists.
	 * For example, with 3 areas and the first child in area 2, a roll of 2 becomes area 0; if the
	 * first child is in area 0, a roll of 0 becomes area 1.
	 */
	private WalkingHorsePart addHorsePart() {
		HorseWalkingArea firstArea = null;
		if (this.myChildren.size() != 0) {
			firstArea = ((WalkingHorsePart) this.myChildren.get(0)).getArea();
		}
		int dstIndex = WalkingHorsesPart.this.areas.size() - 1;

		int areaIndex = RandomUtils.randomIntBetween(0, dstIndex);
		HorseWalkingArea a = this.areas.get(areaIndex);
		if (((firstArea != null) && (a == firstArea)) && (this.areas.size() > 1)) {
			a = this.areas.get((areaIndex != 0) ? 0 : 1);
		}
		boolean haveHorseSource = this.mySources[0] != null;

		boolean haveCowSource = this.mySources[1] != null;

		// After one cow has spawned, the cow source counts as unavailable, so later spawns are
		// horses whenever a horse source exists.
		if (this.myCowCount == 1) {
			haveCowSource = false;
		}

		boolean spawnCow = !haveHorseSource;

		// A horse is chosen when its source exists and either the coin flip lands on horse or no
		// cow is allowed; in every other case a cow is chosen, even when the horse source is
		// missing.
		if ((haveHorseSource) && ((!(Math.random() < 0.5D)) || (!(haveCowSource)))) {
			this.myHorseCount += 1;

			spawnCow = false;
		} else {
			this.myCowCount += 1;

			spawnCow = true;
		}

		WalkingHorsePart horsePart = createHorsePart((spawnCow) ? 1 : 0, a);
		if (horsePart == null) {
			return null;
		}

		add(horsePart);

		// Cows keep this default color. For horses, the weekend branch runs last, so on weekends
		// it overrides both the second-horse color and the rare 5% variant.
		int color = 16777215;
		if (!(spawnCow)) {
			horsePart.setName("Millie");
			// Equals 2 only for the second horse ever spawned, because myHorseCount never
			// decreases.
			if (this.myHorseCount == 2) {
				horsePart.setName("Franky");

				color = 15066340;
			}
			if (Math.random() < 0.05000000074505806D) {
				horsePart.setName("Oilly");

				color = 5592405;
			}

			if (this.stageModel.momentModel.day.isWeekend()) {
				horsePart.setName("Billy");

				color = 12554848;

				if (this.myHorseCount == 2) {
					horsePart.setName("Washy");

					color = 15580810;
				}

			}

		} else if (spawnCow == true) {
			horsePart.setName("Marfa");
		}

		horsePart.setColor(color);

		return horsePart;
	}

	/**
	 * Animals may exist in every season except winter.
	 */
	private boolean canLive() {
		return (!(CoreUtils.areEqual(this.stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)));
	}

	private boolean haveSource() {
		return ((this.mySources[0] != null) || (this.mySources[1] != null));
	}

	/**
	 * Releases the source once per child, using the child's role as the index. The loop ends only
	 * if dispose() removes the part from myChildren.
	 */
	private void removeAllChildren() {
		if (!(haveSource()))
			return;

		while (this.myChildren.size() != 0) {
			WalkingHorsePart horsePart = (WalkingHorsePart) this.myChildren.get(this.myChildren.size() - 1);

			int role = horsePart.getHorse().getRole();

			this.mySources[role].release();

			horsePart.dispose();
		}
	}

	/**
	 * Adds exactly one animal at attach time, and it walks in rather than appearing in place.
	 */
	private void saturate() {
		int areaCount = 0;

		int horsePartNum = 1;

		if (WalkingHorsePart.DEBUG_WALK_IN.booleanValue() == true) {
			horsePartNum = 1;
		}

		if (this.mySources[0] != null) {
			areaCount = this.areas.size();
		}
		for (int i = 0; i < horsePartNum; ++i) {
			addHorsePart().walkIn();
		}
	}

	/**
	 * Does nothing if the landscape already holds a source for the role. Otherwise it records the
	 * role as pending and arms the ignition timer, with a 100 ms delay in debug mode and 1000 ms
	 * otherwise.
	 */
	private void scheduleSecondRolePreload(int role) {
		long delay;
		if (role == -1) {
			DebugLog.failWithStack("scheduleSecondRolePreload() role is -1, skipped");
			return;
		}
		if (this.myLandscape.getHorseSource(role) != null) {
			return;
		}
		this.myRoleToPreload = role;
		if (Debug2.enabled) {
			delay = 100L;
		} else {
			delay = 1000L;
		}
		this.myPreloadIgnitionTimer.setDelay(delay);

		this.myPreloadIgnitionTimer.start();

		this.myPreloadIgnitionTimer.reset();
	}

	private void spawn() {
		WalkingHorsePart horsePart = addHorsePart();
		if (horsePart == null) {
			return;
		}

		horsePart.randomisePositionDirection();

		horsePart.browse();
	}

	private void spawnEntrance() {
		WalkingHorsePart horsePart = addHorsePart();

		horsePart.walkIn();
	}

	private void totalUpdate() {
		if (!(canLive())) {
			removeAllChildren();
		}
		updateNextSpawn();
	}

	private void updateNextSpawn() {
		// The cap rises to 2 when a horse source exists and there are several areas, or a single
		// area whose left and right entrances are the same object.
		int maxAgentsNum = 1;

		boolean canSpawn = this.mySources[0] != null;

		if ((canSpawn == true) && ((this.areas.size() != 1) || (this.areas.get(0).leftEntrance == this.areas.get(0).rightEntrance))) {
			maxAgentsNum = 2;
		}
		if ((!(isPlay())) || ((!(haveSource())) || ((!(canLive())) || (!(this.myChildren.size() < maxAgentsNum))))) {
			canSpawn = false;
		} else {
			canSpawn = true;
		}
		// Returns early when the timer already matches the wanted state, so repeated calls do not
		// push back a pending spawn.
		if (canSpawn == this.mySpawnTimer.isRunning()) {
			return;
		}
		if (!(canSpawn)) {
			this.mySpawnTimer.stop();

			return;
		}

		// The first animal comes after 1 s; later ones come after a random 10–60 s. For example, a
		// lerp result of 25.0 gives 25000 ms.
		long delay = 1000L;
		if (this.myChildren.size() > 0) {
			delay = (long) (RandomUtils.randomLerp(10.0F, 60.0F) * 1000.0F);
		}

		if (DebugLog.isWebBuild) {
			return;
		}

		this.mySpawnTimer.setDelay(delay);

		this.mySpawnTimer.start();

		this.mySpawnTimer.reset();
	}

	/**
	 * Returns null when neither source is loaded. The child is named from the current child count,
	 * so with one child present the new one is "horse2".
	 */
	public WalkingHorsePart createHorsePart(int role, HorseWalkingArea area) {
		if (!(haveSource())) {
			DebugLog.logSevere("WalkingHorsesPart.addHorsePart(), source missing, skipped");

			return null;
		}

		AnimatedTexture[] mcSet = this.mySources[role].getClipSets();
		if (mcSet == null) {
			throw new RuntimeException("mcSet is null");
		}
		int index = this.myChildren.size();
		WalkingHorsePart part = new WalkingHorsePart(this, area, role, mcSet, "horse" + (index + 1));

		part.setDistance(this.myDistance);

		// Scales distance by the texture's density relative to density id 1. For example, a
		// density ratio of 2 with distanceScale 1 gives a child distance scale of 0.5.
		int dpiId = mcSet[0].getTextures()[0].getBaseTexture().getDpiId();

		float dpiScale = 1.0F;
		if (dpiId != -1) {
			dpiScale = DisplayDensity.instance.getDensityScale(dpiId) / DisplayDensity.instance.getDensityScale(1);
		}

		Actor actor = part.getHorse();

		part.setDistanceScale(this.distanceScale / dpiScale);

		float scale = getVectorScale();

		actor.setWorldY(area.y * scale);

		ActorHandler transform = area.locationTransform;
		if (transform != null) {
			actor.setLocationTransform(transform);
		}

		return part;
	}

	@Override
	protected void doAttach() {
		// The random role matters only when the role-0 source is missing, because only then is it
		// queued for preload; in debug walk-in mode it is forced to 1.
		int role = 0;
		if (Math.random() < 0.5D) {
			role = 0;
		} else {
			role = 1;
		}

		if (WalkingHorsePart.DEBUG_WALK_IN.booleanValue() == true) {
			role = 1;
		}

		this.mySources[0] = this.myLandscape.getHorseSource(0);

		this.mySources[1] = this.myLandscape.getHorseSource(1);

		if (this.mySources[0] == null) {
			if (role == -1) {
				DebugLog.failWithStack("role is -1");
			}
			this.myRoleToPreload = role;

			this.myPreloadIgnitionTimer.getEvent().addListener(this.tickIgnitePreload);

			this.myPreloadIgnitionTimer.reset();

			this.myPreloadIgnitionTimer.start();
		}

		// Populates immediately only outside winter, with at least one source, and not in a web
		// build.
		if ((canLive()) && ((haveSource()) && (!(DebugLog.isWebBuild)))) {
			saturate();
		}

		this.mySpawnTimer.getEvent().addListener(this.tickSpawn);

		updateNextSpawn();
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		if ((!(DebugLog.isWebBuild)) && (!(DebugLog.isTestBuild)))
			return null;
		this.myRolesLoadedTask = new SubTask();

		getLandscape().requestHorseSource(0, this.onRoleLoaded);

		getLandscape().requestHorseSource(1, this.onRoleLoaded);

		return this.myRolesLoadedTask;
	}

	@Override
	protected void doDetach() {
		removeAllChildren();

		this.myPreloadIgnitionTimer.getEvent().removeListener(this.tickIgnitePreload);

		this.myPreloadIgnitionTimer.stop();

		this.mySpawnTimer.getEvent().removeListener(this.tickSpawn);

		this.mySpawnTimer.stop();
	}

	@Override
	protected void doDispose() {
		this.mySources = null;
	}

	@Override
	protected void doPlay(boolean value) {
		this.mySpawnTimer.setPlaying(value);
		if (value) {
			updateNextSpawn();
		}
	}

	@Override
	protected boolean doSpecialEvent(String e) {
		if ("q".equals(e)) {
			spawn();
			return true;
		}
		return false;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta contextChange) {
		if (!(haveSource())) {
			return;
		}

		if ((!(contextChange.all)) && (!(contextChange.day))) {
			return;
		}

		totalUpdate();
	}

	/**
	 * Called when a child leaves. Re-evaluating afterwards lets the spawn timer start again for a
	 * replacement.
	 */
	void onExit(WalkingHorsePart part) {
		part.dispose();

		updateNextSpawn();
	}
}

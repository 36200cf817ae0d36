/*
 * Schedules and triggers Amelie spawns in the cumulus cloud field, and loads their texture atlas
 * only when first needed. Spawning is allowed only while the stage model reports haveFun() and the
 * host box is playing. Both flags feed updateSpawnTimer, which starts or stops a timer that fires
 * after a random delay and rearms itself after each spawn. Every spawn request goes through
 * callSpawnFunction: the first call starts the atlas preload and the request runs from the
 * preload's finish callback, and once loading has succeeded later requests run directly. dispose
 * must be called to detach the timer and model listeners and cancel a pending load.
 */
package yo.lib.gl.stage.sky.clouds;

import app.render.FrameRenderer;
import app.core.Range;

import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.core.Debug2;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import app.events.ValueEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCloudField;

public class AmelieController {
	public static String ATLAS_URL = "stage/sky/amelie_clouds";

	private CumulusCloudsBox myHost;
	private Runnable myPreloadCallback;
	private Timer mySpawnTimer;
	/**
	 * Re-reads haveFun() only for deltas flagged as all; partial changes leave the enabled state
	 * alone.
	 */
	private final Listener<Event> onStageModelChange = new Listener<Event>() {
		public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
            if (delta.all) setEnabled(myHost.getStageModel().haveFun());
		}
    };
	private TextureAtlasLoadTask myPreloadTask;
	/**
	 * Each tick spawns once, then arms the timer again with a fresh random delay, so spawns keep
	 * recurring until updateSpawnTimer stops the timer.
	 */
	private Listener<Event> tickSpawn = new Listener<Event>() {
		public void onEvent(Event event) {
			spawnInRandomCloud();
			scheduleNextSpawn();
		}
	};

	private Runnable spawnInRandomCloud2 = new Runnable() {
		public void run() {
			myHost.getField().getAmelieClouds().spawnInRandomCloud();
		}
	};
	
	private boolean myIsEnabled = false;
	private boolean myIsPlay = false;
	/**
	 * A surprise spawn is skipped unless the current cloud mode is one that isReady accepts and
	 * the field itself is playing.
	 */
	private Runnable spawnInAll2 = new Runnable() {
		public void run() {
			boolean isCloudy = isReady() && getField().isPlay();
			if (!isCloudy) return;
			myHost.getField().getAmelieClouds().spawnSurprise();
		}
	};
	
	private Task2.FinishCallback onPreloadFinish = new Task2.FinishCallback() {
		public void onFinish(TaskEvent event) {
			// dispose cancels this task and nulls myHost, so this early return keeps a late finish
			// from reaching the host.
			if (myPreloadTask.isCancelled()) return;
			myHost.getField().getAmelieClouds().atlas = myPreloadTask.getAtlas();
			if (myPreloadCallback != null) myPreloadCallback.run();
		}
	};

	public AmelieController(CumulusCloudsBox cumulusCloudsBox) {
		myHost = cumulusCloudsBox;
		// The timer is only ever started through scheduleNextSpawn, which always replaces this
		// initial delay first.
		mySpawnTimer = new Timer(1000);
		mySpawnTimer.getTickEvent().add(tickSpawn);
		YoStageModel model = myHost.getStageModel();
		model.onChange.add(onStageModelChange);
		// myIsPlay is still false here, so this only records the flag and never starts the timer
		// or touches the field.
		setEnabled(model.haveFun());
	}
	
	/**
	 * There are three outcomes. With no task yet, the preload starts and f runs once loading
	 * finishes. A running or failed load drops the request without queuing it. A finished load
	 * runs f at once.
	 */
	private void callSpawnFunction(Runnable f) {
		Task2 task = myPreloadTask;
		if (task == null) {
			preload(f);
			return;
		}
		if (task.isRunning()) return;
		if (task.getError() != null) return;
		f.run();
	}
	
	private ClassicCloudField getField() {
		return myHost.getField();
	}
	
	private boolean isReady() {
		String clouds = myHost.getStageModel().momentModel.weather.sky.clouds.getValue();
		return CoreUtils.areEqual(clouds, "partlyCloudy") 
				|| CoreUtils.areEqual(clouds, "fair")
				|| CoreUtils.areEqual(clouds, "mostlyCloudy");
	}
	
	private void preload(Runnable f) {
		if (myPreloadTask != null) return;
		myPreloadCallback = f;
		
		SizedObject myHost2 = myHost;
		// If this check or the stage check fails, myPreloadTask stays null, so the next spawn
		// request tries the load again with its own callback.
		if (myHost2 == null) {
			if(Debug2.isTracing) throw new RuntimeException("myHost is null");
			return;
		}
		
		if (myHost2.getStage() == null) {
			if(Debug2.isTracing) throw new RuntimeException("myHost.stage is null");
			return;
		}
		
		// The atlas path is the stage model's clipDir joined with ATLAS_URL.
		String s = myHost.getStageModel().clipDir + "/" + ATLAS_URL;
		FrameRenderer r = (FrameRenderer)myHost.getStage().getRenderer();
		myPreloadTask = new TextureAtlasLoadTask(r, s);
		myPreloadTask.filtering = 2;
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}
	
	private void scheduleNextSpawn() {
		// The delay is a random value between 0 and 40 * 60 = 2400 seconds, converted to
		// milliseconds; for example, 90.5 s gives 90500 ms.
		float rc = RandomUtils.randomFloat(new Range(0f, 40 * 60f));
		long delay = (long)(rc * 1000);
		mySpawnTimer.setDelay(delay);
		mySpawnTimer.start();
	}
	
	private void setEnabled(boolean value) {
        if (myIsEnabled == value)return;
		myIsEnabled = value;
		updateSpawnTimer();
	}
	
	private void updateSpawnTimer() {
		boolean r = myIsEnabled && myIsPlay;
		// Returns when the timer's running state already matches, so repeated enable or play calls
		// do not reset a delay that is already armed.
		if (mySpawnTimer.isRunning() == r) return;
		if (r) {
			scheduleNextSpawn();
		} else {
			mySpawnTimer.stop();
		}
	}
	
	public void dispose() {
        mySpawnTimer.getTickEvent().remove(tickSpawn);
        myHost.getStageModel().onChange.remove(onStageModelChange);
		Task2 preloadTask = myPreloadTask;
		if (preloadTask != null) preloadTask.cancel();
		myHost = null;
	}
	
	public void setPlay(boolean value) {
        if (myIsPlay == value)return;
		myIsPlay = value;
		updateSpawnTimer();
	}

	public void spawnInAll() {
        callSpawnFunction(spawnInAll2);
	}

	public void spawnInRandomCloud() {
        callSpawnFunction(spawnInRandomCloud2);
	}
}

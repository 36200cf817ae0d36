/*
 * Task that puts the landscape with a given id onto a YoStage. doInit finishes at once when the
 * current landscape already has that id. Otherwise it builds a load task through
 * LandscapeLoadTaskFactory and adds it to this group. When that task finishes without being
 * cancelled, the callback sets the preview flag, installs the loaded landscape and requests a GL
 * render.
 */
package yo.lib.gl.stage;

import app.core.DebugLog;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

/**
 * Performs removing old landscape and setting new one to YoStage.
 */
public class YoStageLandscapeSelectTask extends TaskGroup {
	private final YoStage myYoStage;
	private final String myLandscapeId;
	/**
	 * Set by the caller before running; the stage's preview flag becomes true only if the load
	 * also succeeds.
	 */
	public boolean preview = false;
	private LandscapeLoadTask myLandscapeLoadTask;
	
	private Task2.FinishCallback onLoadFinish = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (myLandscapeLoadTask == null) {
				ErrorLogger.logException(new IllegalStateException("myLandscapeLoadTask is null"));
				return;
			}
			// A cancelled load leaves the stage's current landscape unchanged.
			if (myLandscapeLoadTask.isCancelled()) {
				myLandscapeLoadTask = null;
				return;
			}
			
			myYoStage.landscapePreview = preview && myLandscapeLoadTask.isSuccess();

			Landscape landscape = myLandscapeLoadTask.landscape;

			// If the loaded landscape is null, setLandscape installs the stub sky landscape.
			myYoStage.setLandscape(landscape);
			myLandscapeLoadTask = null;

			// Requests a render so the new landscape is drawn.
			myYoStage.getRenderer().getThreadController().getGlThread().requestRender();
		}
	};

	public YoStageLandscapeSelectTask(YoStage yoStage, String landscapeId) {
		super();
		myYoStage = yoStage;
		// Ids starting with "#" are logged and rejected.
		if (landscapeId.startsWith("#")) {
			ErrorLogger.log("landscapeId", landscapeId);
			throw new IllegalArgumentException("unexpected landscape id");
		}
		myLandscapeId = landscapeId;
		setName("YoStageLandscapeSelectTask, landscapeId=" + myLandscapeId);
		
	}

	@Override
	protected void doInit() {
		
		if (myLandscapeId == null) {
			DebugLog.failWithStack("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
			return;
		}

      	Landscape current = myYoStage.getLandscape();
      	// The landscape is already shown, so the task completes without loading.
      	if (current != null && current.info != null && CoreUtils.areEqual(current.info.getId(), myLandscapeId)) {
      		done();
      		return;
      	}

		myLandscapeLoadTask = LandscapeLoadTaskFactory.build(myYoStage, myLandscapeId);
		// The callback is attached before the task is added to the group.
		myLandscapeLoadTask.onFinishCallback = onLoadFinish;
		add(myLandscapeLoadTask);
	}
	
	public String getLandscapeId() {
		return myLandscapeId;
	}
}

/*
 * Loads a landscape from the class registered for its id in the shared info collection. doInit
 * looks up the info, creates the landscape, initializes it with the stage and adds its preload
 * task as a child of this group. A missing id ends the task with an error instead.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.core.RsError;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private String myLandscapeId;

	public LandscapeClassLoadTask(YoStage yoStage, String landscapeId) {
		super(yoStage, landscapeId);
		myLandscapeId = landscapeId;
		setName("LandscapeClassLoadTask, landscapeId=" + landscapeId);
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// A landscape from a load that was started and then cancelled is disposed and cleared, so
		// it is never handed on.
		if (isCancelled() && isStarted()) {
			landscape.dispose();
			landscape = null;
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		if (info == null) {
			errorFinish(new RsError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + myLandscapeId));
			return;
		}
		Class<Landscape> myReflectionClass = info.getLandscapeClass();
        // SkyLandscape is created from the stage directly and skips init and preload.
        if ((Class<?>) myReflectionClass == SkyLandscape.class) {
            landscape = new SkyLandscape(myYoStage);
            return;
        }
		try {
			landscape = myReflectionClass.newInstance();
		}
		catch (InstantiationException e1) {
			throw new RuntimeException(e1);
		}
		catch (IllegalAccessException e1) {
			throw new RuntimeException(e1);
		}
		landscape.init(myYoStage, info);
		add(landscape.createPreloadTask(myYoStage), false);
	}
}

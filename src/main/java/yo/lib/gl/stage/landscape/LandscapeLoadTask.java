/*
 * Base task group for landscape loads; it holds the stage, the target id and the resulting
 * landscape, and drops the stage reference once the task finishes.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTask extends TaskGroup {
    public Landscape landscape;
    public String landscapeId;
    protected YoStage myYoStage;

    public LandscapeLoadTask(YoStage yoStage, String landscapeId) {
        myYoStage = yoStage;
        this.landscapeId = landscapeId;
    }

    @Override
    protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		myYoStage = null;
	}
}

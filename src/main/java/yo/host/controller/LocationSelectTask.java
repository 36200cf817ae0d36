/*
 * A TaskGroup that stays open until a location switch has finished. doInit adds a started SubTask
 * watcher, which keeps the group from finishing, then posts the switch to the main-thread
 * dispatcher. The selection callback adds the landscape load to the group and only then marks the
 * watcher done, so the group finishes after both the switch and any landscape load.
 */
package yo.host.controller;

import app.core.SystemContext;
import app.core.thread.SubTask;

import rs.lib.mp.Callback;
import rs.lib.mp.task.TaskGroup;

import yo.host.RandomLocationController;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;

/**
 * Shows another location on the stage: the stage's location is switched to it on the main
 * thread, then the landscape of that location is loaded and set on the stage. Runs on the stage's
 * thread; the location manager itself is not changed here.
 */
public class LocationSelectTask extends TaskGroup {
    private final YoStage stage;
    private final String locationId;
    private final SubTask selectWatcher = new SubTask();

    public LocationSelectTask(YoStage stage, String locationId) {
        this.stage = stage;
        this.locationId = locationId;
        setName("LocationSelectTask, locationId=" + locationId);
    }

    public String getLocationId() {
        return locationId;
    }

    @Override
    protected void doInit() {
        // The watcher keeps the group open until the landscape load has been added.
        selectWatcher.setName("LocationSelectTask.selectWatcher");
        add(selectWatcher);
        selectWatcher.start();
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            // If the task was cancelled or finished before the post ran, nothing is switched.
            if (isCancelled() || isFinished()) {
                return null;
            }
            RandomLocationController rlc = YoHost.getInstance().getRandomLocationController();
            String id = rlc.findLandscapeId(locationId);
            // For the random landscape, seeCurrent runs before the id is resolved to a concrete
            // landscape.
            if ("#random".equals(id)) {
                rlc.getRandomLandscapeManager().seeCurrent();
            }
            String landscapeId = rlc.resolveLandscapeId(id);
            // The landscape id is resolved before the switch and captured by the callback.
            stage.getModel().getLocation().select(locationId, (Callback) () -> onLocationSelected(landscapeId));
            return null;
        });
    }

    private void onLocationSelected(String landscapeId) {
        if (isCancelled() || isFinished()) {
            return;
        }
        // With no landscape the group ends after the switch alone, because the watcher is still
        // marked done.
        if (landscapeId != null) {
            add(new YoStageLandscapeSelectTask(stage, landscapeId));
        }
        selectWatcher.done();
    }
}

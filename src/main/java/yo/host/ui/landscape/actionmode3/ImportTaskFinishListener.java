/*
 * Runs when a single-URI import finishes: it detaches itself, hides progress and, when the task
 * ended without error, publishes source "recent" and the task's result URI to the controller's
 * LiveData.
 */
package yo.host.ui.landscape.actionmode3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.event.Event;
import yo.host.ui.landscape.actionmode2.ActionStatus;

final class ImportTaskFinishListener extends Lambda implements Function1 {
    final LandscapeImportTask task;
    final LandscapeImportTask taskRef;
    final ImportLandscapeController controller;

    @Override
    public Object invoke(Object event) {
        onTaskFinished((Event) event);
        return Unit.INSTANCE;
    }

    public final void onTaskFinished(Event event) {
        // The listener was added with add rather than addOnce, so it removes every listener itself
        // and runs only once.
        this.task.onFinishSignal.removeAll();
        ImportLandscapeController.access$getProgressViewState$p(this.controller).setValue(ActionStatus.hiddenStatus);
        if (this.taskRef.getError() == null) {
            ImportLandscapeController.access$getSourceState$p(this.controller).setValue("recent");
            ImportLandscapeController.access$getLandscapeUriState$p(this.controller).setValue(this.taskRef.getResultUri());
        }
    }

    ImportTaskFinishListener(LandscapeImportTask landscapeFileImportTask, LandscapeImportTask landscapeFileImportTask2, ImportLandscapeController importLandscapeController) {
        super(1);
        this.task = landscapeFileImportTask;
        this.taskRef = landscapeFileImportTask2;
        this.controller = importLandscapeController;
    }
}

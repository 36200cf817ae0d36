/*
 * Handles the end of a folder restore by clearing the shared flag and stored task, hiding
 * progress, and inspecting the restored items to pick the landscape source and toast.
 */
package yo.host.ui.landscape.actionmode3;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.event.Event;
import rs.lib.mp.locale.LocaleManager;
import yo.host.ui.landscape.LandscapeEditor;
import yo.host.ui.landscape.actionmode2.ActionStatus;
import yo.host.ui.landscape.actionmode2.ToastMessage;

final class RestoreResultListener extends Lambda implements Function1 {
    final ImportLandscapeController.LandscapeImportTask task;
    final ImportLandscapeController controller;

    @Override
    public Object invoke(Object event) {
        onImportFinished((Event) event);
        return Unit.INSTANCE;
    }

    public final void onImportFinished(Event event) {
        // Cleared first, so even if a later step throws, a new restore can start.
        ImportLandscapeController.Companion.setImportInProgress(false);
        // A finished restore must have a list result; null throws.
        Object result = this.task.getResult();
        if (result == null) {
            throw new IllegalStateException("Required value was null.");
        }
        List list = (List) result;
        Object importedItem = null;
        ImportLandscapeController.access$setImportTask$p(this.controller, null);
        ImportLandscapeController.access$getProgressViewState$p(this.controller).setValue(new ActionStatus(false));

        // Look for landscapes restored into the "my" folder
        Iterator it = list.iterator();
        Object next;
        // Stops at the first item whose targetDir equals the MY source value; next stays null when
        // none matches.
        do {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
        } while (!Intrinsics.areEqual(((LandscapeDirImportHelper.ImportItem) next).targetDir, LandscapeEditor.LandscapeSourceType.MY.value));
        boolean restoredToMy = next != null;

        // Look for landscapes restored into the "imported" folder
        for (Object item : list) {
            if (Intrinsics.areEqual(((LandscapeDirImportHelper.ImportItem) item).targetDir, LandscapeEditor.LandscapeSourceType.IMPORTED.value)) {
                importedItem = item;
                break;
            }
        }
        boolean restoredToImported = importedItem != null;
        // When items went to both folders, "author" is set and then replaced by "recent". Example:
        // target dirs MY and IMPORTED give "recent" and the restored toast; an empty list leaves
        // the source unchanged and posts the not-found toast.
        if (restoredToMy) {
            ImportLandscapeController.access$getSourceState$p(this.controller).setValue("author");
        }
        if (restoredToImported) {
            ImportLandscapeController.access$getSourceState$p(this.controller).setValue("recent");
        }
        if (!restoredToMy && !restoredToImported) {
            ImportLandscapeController.access$getToastState$p(this.controller).setValue(new ToastMessage(LocaleManager.getString("No landscapes found"), 1));
        } else {
            ImportLandscapeController.access$getToastState$p(this.controller).setValue(new ToastMessage(LocaleManager.getString("Your landscapes restored"), 1));
        }
    }

    RestoreResultListener(ImportLandscapeController.LandscapeImportTask landscapeImportTask, ImportLandscapeController importLandscapeController) {
        super(1);
        this.task = landscapeImportTask;
        this.controller = importLandscapeController;
    }
}

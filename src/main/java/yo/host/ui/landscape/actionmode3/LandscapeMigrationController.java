/*
 * Runs one MoveLandscapesToPermittedStorageTask at a time and shows its progress through a
 * LiveData supplied by setViewState. On finish it hides the progress, stores the map of moved
 * landscapes and dispatches the changes signal. setViewState must be called before
 * migrateToStorage or getViewState, since a missing view state throws. cancelMigration detaches
 * the finish listeners, so a later completion changes nothing here.
 */
package yo.host.ui.landscape.actionmode3;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.util.CoreUtils;

import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.actionmode2.ActionStatus;

public final class LandscapeMigrationController {
   /**
    * Dispatched with null after a migration finishes; listeners then read getMigratedFiles.
    */
   public final Signal<Object> changes;
   /**
    * Starts empty and is replaced wholesale by the task's result map.
    */
   private Map<String, ? extends MoveLandscapesToPermittedStorageTask.MovedLandscape> migratedFiles;
   /**
    * Non-null only between migrateToStorage and the finish or cancelMigration.
    */
   private MoveLandscapesToPermittedStorageTask migrationTask;
   private MutableLiveData<ActionStatus> myProgressViewState;

   public LandscapeMigrationController() {
      this.changes = new Signal<>();
      this.migratedFiles = new HashMap<>();
   }

   /**
    * Static accessor used by the finish listener; throws when setViewState was never called.
    */
   public static final MutableLiveData getViewState(LandscapeMigrationController controller) {
      MutableLiveData<ActionStatus> viewState = controller.myProgressViewState;
      if(viewState == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
      }

      return viewState;
   }

   public final Map<String, MoveLandscapesToPermittedStorageTask.MovedLandscape> getMigratedFiles() {
      return (Map<String, MoveLandscapesToPermittedStorageTask.MovedLandscape>)this.migratedFiles;
   }

   public final void migrateToStorage() {
      DebugLog.logDebugFormatIfEnabled("LandscapeMigrationController", "migrateToStorage", new Object[0]);
      CoreUtils.assertNull(this.migrationTask, "Ouch!");
      CoreUtils.clearPending();
      MutableLiveData<ActionStatus> viewState = this.myProgressViewState;
      if(viewState == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
      }

      viewState.setValue(ActionStatus.visibleStatus);
      final MoveLandscapesToPermittedStorageTask task = new MoveLandscapesToPermittedStorageTask();
      // addOnce means the listener runs at most once per task.
      task.onFinishSignal.addOnce(new Listener<Event>() {
         @Override
         public void onEvent(Event event) {
            LandscapeMigrationController.getViewState(LandscapeMigrationController.this).setValue(ActionStatus.hiddenStatus);
            LandscapeMigrationController controller = LandscapeMigrationController.this;
            Map<String, MoveLandscapesToPermittedStorageTask.MovedLandscape> movedFiles = task.getMovedLandscapes();
            controller.setMigratedFiles(movedFiles);
            LandscapeMigrationController.setMigrationTask(LandscapeMigrationController.this, (MoveLandscapesToPermittedStorageTask)null);
            Signal.dispatch$default(LandscapeMigrationController.this.changes, (Object)null, 1, (Object)null);
         }
      });
      // The field is set before start, so a finish that clears it cannot be overwritten
      // afterwards.
      this.migrationTask = task;
      task.start();
   }

   public static final void setMigrationTask(LandscapeMigrationController controller, MoveLandscapesToPermittedStorageTask task) {
      controller.migrationTask = task;
   }

   /**
    * Only detaches the finish listeners and forgets the task; this method does not tell the task
    * to stop.
    */
   public final void cancelMigration() {
      Task2 task = this.migrationTask;
      if(task != null) {
         if(task != null) {
            rs.lib.mp.event.Signal<Event> onFinishSignal = task.onFinishSignal;
            if(onFinishSignal != null) {
               onFinishSignal.removeAll();
            }
         }

         this.migrationTask = null;
      }
   }

   public final void setViewState(MutableLiveData<ActionStatus> viewState) {
      this.myProgressViewState = viewState;
   }

   public final void setMigratedFiles(Map<String, ? extends MoveLandscapesToPermittedStorageTask.MovedLandscape> migratedFiles) {
      this.migratedFiles = migratedFiles;
   }
}

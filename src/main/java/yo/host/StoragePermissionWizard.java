/*
 * Guides the user to grant storage access for saving, migrating or restoring landscapes, and
 * reports OK or CANCELLED on resultEvent. start finishes at once with OK when the landscape editor
 * already has storage, unless a debug flag skips this check; otherwise a dialog explains the
 * request, and its Next button opens the storage picker through ActivityResultController. A picked
 * location is imported and ends the wizard with OK; any other picker outcome shows the dialog
 * again, so the flow also ends when the dialog is cancelled.
 */
package yo.host;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import kotlin.NoWhenBranchMatchedException;

import app.core.DebugLog;
import rs.lib.mp.event.Signal;
import app.core.platform.intent.IntentFactory;
import app.main.ActivityResultController;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeEditor;

public final class StoragePermissionWizard {
   /**
    * Registered with addOnce before each picker launch, so it handles only that launch's result.
    */
   private final Listener<ActivityResultController.Result> activityResultListener;
   public final Signal<StoragePermissionWizard.Result> resultEvent;
   /**
    * Weak reference, so the wizard does not keep the fragment alive; once it is cleared no dialog
    * can be shown.
    */
   private final WeakReference<Fragment> hostFragment;
   private Mode mode;
   /**
    * The dialog most recently shown; cancel() closes it.
    */
   private AlertDialog myDialog;
   private final ActivityResultController resultController;
   /**
    * Starts true; cleared on success or when the migration checkbox is unticked. Callers read it
    * through getShowAgain.
    */
   private boolean showAgain;
   
   /**
    * Only logs and dispatches; it does not close the dialog.
    */
   private final void finish(Result result) {
      DebugLog.logDebugFormatIfEnabled("StoragePermissionWizard", "finish: showAgain=%b, result=%s", Boolean.valueOf(this.showAgain), result);
      this.resultEvent.dispatch(result);
   }
   
   /**
    * Each mode's text ends with the same prompt to grant access at the next step.
    */
   private final StringBuilder buildMessage(Mode mode) {
      StringBuilder message;
      switch (mode) {
         case SAVE_LANDSCAPE:
            message = new StringBuilder();
            message.append(LocaleManager.getString("YoWindow needs an access to the Storage to save the landscape."));
            message.append(" ");
            message.append(LocaleManager.getString("Please grant a permission to access the Storage at the next step."));
            return message;
         case MIGRATION:
            message = new StringBuilder();
            message.append(LocaleManager.getString("The landscapes, that you have made, could be lost."));
            message.append(" ");
            message.append(LocaleManager.getString("YoWindow needs an access to the Storage to preserve the landscapes."));
            message.append(" ");
            message.append(LocaleManager.getString("Please grant a permission to access the Storage at the next step."));
            return message;
         case RESTORATION:
            message = new StringBuilder();
            message.append(LocaleManager.getString("YoWindow needs an access to the Storage to restore the landscapes."));
            message.append(" ");
            message.append(LocaleManager.getString("Please grant a permission to access the Storage at the next step."));
            return message;
         default:
            throw new NoWhenBranchMatchedException();
      }
   }

   /**
    * Subscribes before launching so the result is not missed; the fragment from the weak reference
    * may be null.
    */
   private final void requestStorageAccess() {
      this.resultController.onResult.addOnce(this.activityResultListener);
      Intent intent = IntentFactory.createStorageAccessIntent();
      Fragment fragment = this.hostFragment.get();
      this.resultController.startActivityForResult(fragment, intent);
   }

   /**
    * Needs a fragment that still has an activity; otherwise the assertion reports it and no dialog
    * is shown.
    */
   private final void showDialog() {
      String title = LocaleManager.getString("Storage");
      Fragment fragment = this.hostFragment.get();
      FragmentActivity activity;
      if (fragment != null) {
         activity = fragment.getActivity();
      } else {
         activity = null;
      }
      CoreUtils.assertNotNull(activity, "Activity null");
      if (activity != null) {
         StringBuilder message = this.buildMessage(this.mode);
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setMessage(message);
         builder.setTitle(title);
         builder.setIcon(R.drawable.ic_baseline_save_alt_grey_24px);
         View view = View.inflate(activity, R.layout.alert_check_box, null);
         builder.setView(view);
         final CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_checkbox);
         // The checkbox is visible only in MIGRATION mode; it is ticked and wired to showAgain
         // only while showAgain is still true.
         checkBox.setVisibility(this.mode == Mode.MIGRATION ? View.VISIBLE : View.GONE);
         if (this.showAgain) {
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                  StoragePermissionWizard.this.showAgain = checkBox.isChecked();
               }
            });
            checkBox.setText(LocaleManager.getString("Remind Me Later"));
         }
         // Cancelable, so dismissing with back runs the cancel listener and ends the wizard with
         // CANCELLED.
         builder.setCancelable(true);
         builder.setPositiveButton(LocaleManager.getString("Next"), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               StoragePermissionWizard.this.requestStorageAccess();
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               StoragePermissionWizard.this.cancel();
            }
         });
         AlertDialog dialog = builder.create();
         this.myDialog = dialog;
         dialog.show();
      }
   }
   
   /**
    * Closes the current dialog and reports CANCELLED; also reached from the dialog's own cancel
    * listener.
    */
   public final void cancel() {
      DebugLog.logDebugFormatIfEnabled("StoragePermissionWizard", "cancel", new Object[0]);
      AlertDialog dialog = this.myDialog;
      dialog.cancel();
      this.finish(Result.CANCELLED);
   }
   
   public final boolean getShowAgain() {
      return this.showAgain;
   }
   
   /**
    * Stores the mode that later selects the dialog text and checkbox visibility, then finishes at
    * once or shows the dialog.
    */
   public final void start(Mode mode) {
      CoreUtils.clearPending();
      DebugLog.logDebugFormatIfEnabled("StoragePermissionWizard", "start", new Object[0]);
      this.mode = mode;
      HostModel model = YoHost.getInstance().getModel();
      LandscapeEditor landscapeController = model.getLandscapeController();
      if (!Debug2.skipPermissionCheck && landscapeController.isStorageAvailable()) {
         DebugLog.logDebug("StoragePermissionWizard", "start: permissions already available");
         this.showAgain = false;
         this.finish(Result.OK);
      } else {
         this.showDialog();
      }
   }
   
   public StoragePermissionWizard(Fragment host, ActivityResultController resultController) {
      // A successful result carrying a data Uri imports the landscape from it and finishes OK; a
      // failed result, or one without data, reopens the dialog so the user can try again or
      // cancel.
      this.activityResultListener = new Listener<ActivityResultController.Result>() {
         @Override
         public void onEvent(ActivityResultController.Result result) {
            if (result != null && result.success) {
               Intent intent = result.intent;
               if (intent != null && intent.getData() != null) {
                  LandscapeEditor landscapeController = YoHost.getInstance().getModel().getLandscapeController();
                  Uri data = intent.getData();
                  if (data != null) {
                     landscapeController.importLandscape(data);
                     StoragePermissionWizard.this.showAgain = false;
                     StoragePermissionWizard.this.finish(StoragePermissionWizard.Result.OK);
                  } else {
                     throw new IllegalStateException("Required value was null.");
                  }
               } else {
                  StoragePermissionWizard.this.showDialog();
               }
            } else {
               StoragePermissionWizard.this.showDialog();
            }
         }
      };
      this.resultEvent = new Signal<>();
      this.showAgain = true;
      this.hostFragment = new WeakReference<>(host);
      this.resultController = resultController;
   }

   /**
    * Selects the dialog wording; MIGRATION also shows the reminder checkbox.
    */
   public enum Mode {
      SAVE_LANDSCAPE(1),
      MIGRATION(2),
      RESTORATION(3);

      Mode(int id) {
      }
   }

   public enum Result {
      OK(1),
      CANCELLED(2);

      Result(int id) {
      }
   }
}

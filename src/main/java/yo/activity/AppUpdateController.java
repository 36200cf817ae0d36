/*
 * Runs the Play Core in-app update flow for the main fragment. startUpdateSession requests update
 * info; when an update is available and the requested type is allowed, startUpdateFlow registers
 * the install-state listener and launches the update screen for a result, otherwise the callback
 * gets an error. The result code goes to onUpdateComplete, which unregisters the listener, reports
 * to the callback and analytics, and relaunches a cancelled immediate update. A finished download
 * shows a restart snackbar; showUpdateDialog is a separate static path to the store page.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.Analytics;
import rs.lib.core.ErrorLogger;
import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

public class AppUpdateController
{
	private MainFragment fragment;
	private AppUpdateManager appUpdateManager;
	/**
	 * -1 means no flow is running; otherwise holds the AppUpdateType of the running flow.
	 */
	private int updateType = -1;
	/**
	 * Set per session and cleared once a failure or final result is reported.
	 */
	private UpdateCallback callback;
	/**
	 * Update info of the running flow, kept so a cancelled immediate update can be relaunched.
	 */
	private AppUpdateInfo updateInfo;

	/**
	 * Only the DOWNLOADED status is acted on; every other install status is just logged.
	 */
	private InstallStateUpdatedListener installStateListener = (InstallState state) ->
	{
      DebugLog.logInfo("AppUpdateController.onStateUpdate(), state.status=" + state.installStatus());
      switch (state.installStatus())
  	{
  		case InstallStatus.DOWNLOADED:
  		        showUpdateSnackbar();
  		        break;
  	}
  };

	private void showUpdateSnackbar()
	{
		View view = this.fragment.getActivity().findViewById(R.id.coordinatorLayout);
		// An indefinite snackbar stays on screen until dismissed, so the restart prompt does not
		// time out.
		Snackbar snackbar = Snackbar.make(view, LocaleManager.getString("YoWindow update has just been downloaded."), Snackbar.LENGTH_INDEFINITE);

		try
		{
			// Tapping the action calls completeUpdate through the inner Action class; a
			// NullPointerException here is logged, not thrown.
			snackbar.setAction(LocaleManager.getString("Restart").toUpperCase(), new Action());
			snackbar.show();
		} catch (NullPointerException e) {
			DebugLog.logException(e);
		}
	}

	public AppUpdateController(MainFragment fragment)
	{
		DebugLog.logInfo("AppUpdateController()");
		this.fragment = fragment;
		this.appUpdateManager = AppUpdateManagerFactory.create(SystemContext.getInstance().getContext());
  }

	public void startUpdateSession(final int updateType, UpdateCallback callback)
	{
    DebugLog.logInfo("AppUpdateController.startUpdateSession(), updateType=" + updateType);
    // The callback is stored before the API check, so it is already set if that check throws.
    this.callback = callback;
    if (android.os.Build.VERSION.SDK_INT < 21) {
        throw new IllegalStateException("App update is only available starting from API 21");
    }

    // The request is asynchronous and only a success listener is attached, so a failed request
    // reaches neither the flow nor the callback.
    Task<AppUpdateInfo> task = this.appUpdateManager.getAppUpdateInfo();
    task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
    {
        public void onSuccess(AppUpdateInfo info)
        {
        // UPDATE_AVAILABLE is the only value that continues; any other reports failure.
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            DebugLog.logInfo("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" +
                    info.updateAvailability());
            AppUpdateController.this.callback.onFailure(new RsError("error", LocaleManager.getString("Error")));
            AppUpdateController.this.callback = null;
            return;
        }
    
        // For example, an IMMEDIATE request on an update that permits only FLEXIBLE ends the
        // session with an error.
        if (!info.isUpdateTypeAllowed(updateType))
        {
            DebugLog.logSevere("Update type is not allowed, updateType=" + updateType);
            AppUpdateController.this.callback.onFailure(new RsError("error", LocaleManager.getString("Error")));
            AppUpdateController.this.callback = null;
            return;
        }
    
        AppUpdateController.this.startUpdateFlow(info, updateType);
      }
    });
	}

	private void startUpdateFlow(AppUpdateInfo appUpdateInfo, int updateType) {
      DebugLog.logInfo("AppUpdateController.startUpdateFlow(), updateType=" + updateType);
      Analytics.logEvent("app_update_start_flow", (Map)null);
      try {
          // Type and info are stored before launching so onUpdateComplete and a relaunch after
          // cancel can use them.
          this.updateType = updateType;
          this.updateInfo = appUpdateInfo;
          FragmentActivity activity = this.fragment.getActivity();
          // Registered before launching so a DOWNLOADED status from this flow reaches the
          // listener; it is unregistered again on failure and in onUpdateComplete.
          this.appUpdateManager.registerListener(this.installStateListener);
          DebugLog.logInfo("Before startUpdateFlowForResult()");

          // The result goes to the activity's onActivityResult under request code 18;
          // onUpdateComplete takes that result code.
          this.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, (Activity)activity, 18);
      } catch (IntentSender.SendIntentException e) {
          DebugLog.logInfo("Exception...\n" + e);
          ErrorLogger.logException(e);
          this.appUpdateManager.unregisterListener(this.installStateListener);
          this.callback.onFailure(new RsError("error", LocaleManager.getString("Error")));
          this.callback = null;
          this.updateType = -1;
          this.updateInfo = null;
      }
  }

	void onUpdateComplete(int code) {
      DebugLog.logInfo("AppUpdateController.onUpdateComplete()");
      FragmentActivity activity = this.fragment.getActivity();
      this.appUpdateManager.unregisterListener(this.installStateListener);

      // Local copies are taken and the fields reset before any relaunch, because startUpdateFlow
      // stores them again and those values must survive.
      int updateType = this.updateType;
      AppUpdateInfo updateInfo = this.updateInfo;
      this.updateType = -1;
      this.updateInfo = null;
      
      // The callback is notified with an error on every non-success result. It is kept when an
      // immediate update is restarted after a cancel.
      boolean restart = code == Activity.RESULT_CANCELED && updateType == AppUpdateType.IMMEDIATE;
      if (!restart) {
          if (code != Activity.RESULT_OK) {
              this.callback.onFailure(new RsError("error", LocaleManager.getString("Error")));
          }
          this.callback = null;
      }

      // Example: RESULT_CANCELED with IMMEDIATE keeps the callback, logs app_update_cancelled,
      // relaunches with the saved info and still shows the error toast; the same code with
      // FLEXIBLE fails the callback and does not relaunch.
      if (code == Activity.RESULT_OK) {
          DebugLog.logInfo("ok");
          Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
          Analytics.logEvent("app_update_success", (Map)null);

      } else if (code == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
          DebugLog.logInfo("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
          Analytics.logEvent("app_update_failed", (Map)null);
      } else if (code == Activity.RESULT_CANCELED) {
          DebugLog.logInfo("Activity.RESULT_CANCELED");
          Analytics.logEvent("app_update_cancelled", (Map)null);
          // An immediate update is restarted after a cancel, so that flow cannot be dismissed.
          if (updateType == AppUpdateType.IMMEDIATE) {
              startUpdateFlow(updateInfo, updateType);
          }
      } else {
          DebugLog.logInfo("Unexpected resultCode=" + code);
      }
      // The error toast is shown on every non-success result code, as the callback is notified.
      if (code != Activity.RESULT_OK) {
          Toast.makeText(activity, "App update error, resultCode=" + code, Toast.LENGTH_LONG).show ();
      }
  }

	/**
	 * Receives only failures; a successful update makes no callback call.
	 */
	public static abstract interface UpdateCallback
	{
		public abstract void onFailure(RsError error);
	}

	/**
	 * Unregisters the install listener and drops the fragment and manager; the controller cannot
	 * be used afterwards.
	 */
	public void dispose()
	{
		DebugLog.logInfo("AppUpdateController.dispose()");
		this.fragment = null;
		this.appUpdateManager.unregisterListener(this.installStateListener);
		this.appUpdateManager = null;
	}

	/**
	 * Shows a dialog whose single button opens the store page through the fragment.
	 */
	public static void showUpdateDialog(MainFragment fragment)
	{
		final String message = LocaleManager.getString("Download new version!");
		final String positiveButtonText = LocaleManager.getString("You need to update YoWindow");

		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

		builder.setMessage(positiveButtonText)
				.setCancelable(true)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(message)
				.setPositiveButton(LocaleManager.getString("Update"), null);
		// This later call overrides the setCancelable(true) above, so the back key does not close
		// the dialog.
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();

		// -1 is DialogInterface.BUTTON_POSITIVE; getButton returns null until the dialog is shown,
		// so the listener is set after show, and replacing the button's own click handling keeps
		// the dialog open after a tap.
		alert.getButton(-1).setOnClickListener(new DialogClickListener(fragment));
	}
  
  private static class DialogClickListener implements View.OnClickListener
  {
    private final MainFragment fragment;
    
    public DialogClickListener(MainFragment fragment)
    {
      this.fragment = fragment;
    }
    
    public void onClick(View v)
    {
      this.fragment.openStorePage();
    }
  }

	/**
	 * Snackbar action that calls completeUpdate to install the downloaded update.
	 */
	private class Action implements View.OnClickListener
	{
		public Action() {}

		public void onClick(View v) {
			AppUpdateController.this.appUpdateManager.completeUpdate();
		}
	}
}

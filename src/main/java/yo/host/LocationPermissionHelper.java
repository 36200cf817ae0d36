/*
 * Drives one background location request through dialogs and reports its outcome as a number in
 * lastResult, followed by a dispatch of resultSignal. requestBackgroundLocation chooses the path:
 * the settings dialog when the permission is permanently denied, an immediate success when it is
 * already held, and otherwise an explanation dialog whose Next button asks the system through the
 * PermissionUiController. Both dialogs read message and the checkbox flag when they are built, so
 * setMessage and setRemindCheckboxVisible take effect only for requests made after them.
 */
package yo.host;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.util.SystemServices;
import app.util.DeviceUtils;
import app.events.Signal;

import app.main.PermissionCallback;
import app.main.PermissionUiController;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;

/**
 * Asks for background location access, or sends the user to the system settings
 * when the permission can no longer be requested.
 */
public class LocationPermissionHelper {
    /**
     * Dispatched with no payload after every result change; listeners call getResult to learn the
     * outcome.
     */
    public Signal resultSignal = new Signal<>();
    /**
     * Follows the remind checkbox, and stays true when the checkbox is hidden.
     */
    public boolean rememberChoice = true;
    private final int requestCode;
    private final PermissionUiController activityProvider;

    private boolean remindCheckboxVisible = false;
    /**
     * 0 until the first outcome, then 1, 2 or 3 as documented on getResult.
     */
    private int lastResult = 0;
    private String message;

    public LocationPermissionHelper(PermissionUiController activityProvider, int requestCode) {
	this.activityProvider = activityProvider;
	this.requestCode = requestCode;
    }

    private Activity getActivity() {
	return activityProvider.getActivity();
    }

    @TargetApi(29)
    public void requestBackgroundLocation() {
        // Checked before the granted test, so a permanently denied permission always leads to the
        // settings dialog.
        if (DeviceUtils.isPermissionPermanentlyDenied(getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION")) {
            showSettingsDialog(getActivity());
            return;
        }
        if (SystemServices.hasPermission(getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION")) {
            setResult(1);
            return;
        }

        // Fine location is requested together with background access, and the callback reads index
        // 1 of the results, the background entry.
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};
        showPermissionDialog(permissions, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // An empty result array, as the system returns when the request is interrupted,
                // counts as skip (2). A denied background entry sends the user to the settings
                // dialog.
                if (grantResults.length == 0) {
                    setResult(2);
                } else if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    setResult(1);
                } else {
                    showSettingsDialog(getActivity());
                }
            }
        });
    }

    /**
     * 1 - success
     * 2 - skip
     * 3 - cancel
     */
    public int getResult() {
        return lastResult;
    }

    private void setResult(int newResult) {
        lastResult = newResult;
        resultSignal.dispatchNull();
    }

    private void showPermissionDialog(String[] permissions, PermissionCallback listener) {
        View checkBoxView = View.inflate(getActivity(), R.layout.alert_check_box, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        String renderer = LocaleManager.getString("Location permission required");
        dialogBuilder.setMessage(message + " " + LocaleManager.getString("To grant location access, choose \"Allow all the time\" at the next step."));
        dialogBuilder.setTitle(renderer);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_near_me_grey_24dp);
        dialogBuilder.setView(checkBoxView);


        CheckBox mCheckBox = (CheckBox) checkBoxView.findViewById(R.id.alert_checkbox);
        // When shown, the checkbox starts checked, matching rememberChoice's default of true.
        mCheckBox.setVisibility(remindCheckboxVisible ? View.VISIBLE : View.GONE);
        if (remindCheckboxVisible) {
            mCheckBox.setChecked(true);
            mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> rememberChoice = mCheckBox.isChecked());
            mCheckBox.setText(LocaleManager.getString("Remind Me Later"));
        }
        // The system request happens only after Next. The dialog has no negative button, so
        // dismissing it records cancel (3).
        dialogBuilder.setPositiveButton(LocaleManager.getString("Next"), (dialog, which) -> activityProvider.requestPermissions(requestCode, permissions, listener));
        dialogBuilder.setOnCancelListener(dialog -> setResult(3));

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Offers to open the app's system settings page to grant the permission there.
     */
    @TargetApi(29)
    private void showSettingsDialog(final Activity activity) {

        String title = LocaleManager.getString("Location permission required");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(message + " " + LocaleManager.getString("Enable location access in YoWindow system settings."));
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(R.drawable.ic_near_me_grey_24dp);
        dialogBuilder.setCancelable(true);
        // Skip records 2, and the dialog leaves the permission unchanged.
        dialogBuilder.setNegativeButton(LocaleManager.getString("Skip"), (dialog, which) -> setResult(2));
        // Opening settings records 3 at once, before the user acts there, so the result does not
        // tell whether access was granted.
        dialogBuilder.setPositiveButton(LocaleManager.getFormattedString("Open {0}", new String[]{LocaleManager.getOptionsLabel()}), (dialog, which) -> {
            activity.startActivity(DeviceUtils.getAppSettingsIntent(activity));
            setResult(3);
        });
        dialogBuilder.setOnCancelListener(dialog -> setResult(3));

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public void reset() {
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setRemindCheckboxVisible(boolean value) {
        remindCheckboxVisible = value;
    }
}

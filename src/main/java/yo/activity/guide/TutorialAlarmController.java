/*
 * Decides when to prompt about disabled alarm notifications and shows that prompt as a tutorial
 * step. The static check requires API 29+, at least one stored alarm instance, and notifications
 * or the "alarms" channel turned off. It also limits prompts to one per 24 hours, using the
 * timestamp in GeneralOptions.alarmNotificationGuide. onStart stamps that timestamp, then shows
 * the dialog built by createAlarmDialog, and any dismissal finishes the step.
 */
package yo.activity.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import app.util.DeviceUtils;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;

import yo.alarm.lib.data.AlarmInstance;
import yo.app.R;
import yo.host.options.GeneralOptions;

public class TutorialAlarmController extends TutorialStepController {

	public TutorialAlarmController(GuideHost host) {
		super(host);
	}

	public static boolean isAlarmTutorialNeeded(Context context) {
		if (Build.VERSION.SDK_INT < 29) return false;
		ContentResolver resolver = context.getContentResolver();
		List<AlarmInstance> alarms = AlarmInstance.query(resolver, null, null, null);
		if (alarms.size() == 0) return false;

		boolean areNotificationsEnabled = DeviceUtils.areNotificationsEnabled(context);
		boolean isAlarmChannelEnabled = DeviceUtils.isNotificationChannelEnabled(context, "alarms");
		if (areNotificationsEnabled && isAlarmChannelEnabled) {
			// Clearing the timestamp to zero once both are enabled means a later disable is
			// prompted at once, without waiting out an old timestamp.
			GeneralOptions.alarmNotificationGuide.setTimestamp(0);
			return false;
		}

		long now = DateUtil.now();
		long time = GeneralOptions.alarmNotificationGuide.getTimestamp();
		// A zero timestamp means never prompted. Otherwise, a prompt 10 hours ago gives 36,000,000
		// ms, which is below 86,400,000, so the step is not needed yet.
		if (!DateUtil.isZero(time) && now - time < 24*60*60*1000){
			return false;
		}
		return true;
	}

	private void showDialog() {
		Activity activity = getActivityController().getActivity();
		AlertDialog.Builder b = createAlarmDialog(activity, true);
		// The dialog is cancelable, so Skip, Open and a back press all end in dismissal and finish
		// the step.
		b.setOnDismissListener((dialog) -> {
			finish();
		});
		b.create().show();
	}

	@Override
	protected void onStart() {
		// The timestamp is stored before showing, so the 24-hour wait runs from display whatever
		// the user chooses.
		long now = DateUtil.now();
		GeneralOptions.alarmNotificationGuide.setTimestamp(now);
		showDialog();
	}

	@TargetApi(Build.VERSION_CODES.Q)
	public static AlertDialog.Builder createAlarmDialog(Activity activity, boolean canSkip) {
		String title = LocaleManager.getString("Alarm Clock");

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		String message = LocaleManager.getString("Alarm Clock is not able to ring.") + " " + LocaleManager.getString("Please, enable \"Alarm Clock\" notification");
		b.setMessage(message);
		b.setTitle(title);

		b.setIcon(R.drawable.ic_alarm_gray600_24dp);
		b.setCancelable(true);

		if (canSkip) {
			b.setNegativeButton(LocaleManager.getString("Skip"), (dialog, which) -> {});
		}

		String openOptionsTitle = LocaleManager.getFormattedString("Open {0}", new String[] {
				LocaleManager.getOptionsLabel()
		});
		b.setPositiveButton(openOptionsTitle, (dialog, which) -> {
			DeviceUtils.openAppNotificationSettings(activity);
		});
		return b;
	}
}

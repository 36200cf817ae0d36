/*
 * Static helpers that send the user to the Play Store, a browser or the in-app unlock screen, plus
 * a few alert dialogs and a photo picker intent. Unlock routing depends on the subscription: an
 * unpaid subscription gets the store URL from HostConfig, a paid one gets the ActivityIntents
 * screen. openUrl tries the given URL, then a fixed store web page, then shows a toast, and logs
 * the click to analytics after all attempts.
 */
package yo.host.ratedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.Map;

import rs.lib.mp.Analytics;
import rs.lib.mp.locale.LocaleManager;

import yo.activity.intents.ActivityIntents;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.options.GeneralOptions;

public class PlayStoreHelper {
	/**
	 * Does nothing when the option is off. The dialog cannot be cancelled, so its only exit is the
	 * button, which requests uninstalling the free package and finishes this activity.
	 */
	public static void showDuplicateAppWarning(final Activity activity) {
		if(!GeneralOptions.isShowUnlimitedVsFreeAlert()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String title = LocaleManager.getString("Uninstall \"YoWindow Free\"");
		builder.setMessage(LocaleManager.getString("You have both Full and Free editions of YoWindow installed.") + "\n" + LocaleManager.getString("Please, uninstall YoWindow Free, to avoid the confusion.")).setCancelable(false).setTitle(title).setPositiveButton(LocaleManager.getString("Uninstall \"YoWindow Free\""), (dialogInterface, which) -> {
			activity.startActivity(new Intent("android.intent.action.DELETE", Uri.fromParts("package", "yo.app.free", (String)null)));
			activity.finish();
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static Intent createUnlockIntent(Context context, int return_library) {
		return ActivityIntents.createIntent(context, return_library, false, false);
	}

	/**
	 * Goes through getUnlockIntent, so unpaid users reach the store page instead of the unlock
	 * screen.
	 */
	public static void openUnlock(Context context, int return_library) {
		context.startActivity(getUnlockIntent(context, return_library));
	}

	public static void openStorePage(Context context) {
		openUrl(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free");
	}

	/**
	 * The fallback always opens the fixed store page rather than url. Example: if no app handles
	 * HostConfig.getRateUrl(), the browser gets the hard-coded page; if that fails too, only a
	 * toast appears. The analytics event is logged in every case.
	 */
	public static void openUrl(Context context, String url) {
		Intent marketIntent = createUrlIntent(context, url);

		try {
			context.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Intent browserIntent = new Intent("android.intent.action.VIEW");
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));

			try {
				context.startActivity(browserIntent);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show();
			}
		}

		Analytics.logEvent("click_open_unlimited_in_store", (Map)null);
		YoHost.getInstance().eventsLogger.logEvent("click_open_unlimited_in_store");
	}

	public static void openStore(Context context) {
		openUrl(context, HostConfig.getRateUrl());
	}

	/**
	 * Unpaid goes to the store rate URL; paid goes to the unlock screen with requestCode.
	 */
	public static Intent getUnlockIntent(Context context, int requestCode) {
		return !YoHost.getInstance().getModel().getSubscription().isPaid()?createStoreIntent(context):createUnlockIntent(context, requestCode);
	}

	/**
	 * Paid users get the unlock screen with request code 0, the first flag set and newLocation
	 * passed through; the rest are sent to the store through openUrl with its fallbacks.
	 */
	public static void openUnlockScreen(Context context, boolean newLocation) {
		if(YoHost.getInstance().getModel().getSubscription().isPaid()) {
			context.startActivity(ActivityIntents.createIntent(context, 0, true, newLocation));
		} else {
			openStore(context);
		}
	}

	private static Intent createStoreIntent(Context context) {
		Intent browserIntent = new Intent("android.intent.action.VIEW");
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		browserIntent.setData(Uri.parse(HostConfig.getRateUrl()));
		return browserIntent;
	}

	private static Intent createUrlIntent(Context context, String url) {
		Intent marketIntent = new Intent("android.intent.action.VIEW");
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		marketIntent.setData(Uri.parse(url));
		return marketIntent;
	}

	public static void openUri(Activity activity, Uri uri) {
		Intent i = new Intent("android.intent.action.VIEW");
		i.setData(uri);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}

	/**
	 * Any dismissal finishes the activity. The button opens the store URL and ignores a missing
	 * handler; the dialog then dismisses, which closes the activity.
	 */
	public static void showIncompatibleDialog(final Activity activity, String title) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		title = ":( " + title;
		String msg = LocaleManager.getString("This version of the app is not compatible with your device.") + " " + LocaleManager.getString("Please, install YoWindow from Google Play.");
		b.setMessage(msg);
		b.setTitle(title);
		b.setPositiveButton(LocaleManager.getString("Open Google Play"), (dialog, which) -> {
			Intent browserIntent = new Intent("android.intent.action.VIEW");
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			browserIntent.setData(Uri.parse(HostConfig.getStoreUrl()));

			try {
				activity.startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
			}

		});
		AlertDialog alertDialog = b.create();
		alertDialog.setOnDismissListener((dialog) -> {
			activity.finish();
		});
		alertDialog.show();
	}


	/**
	 * Wraps an image pick from external storage in a chooser; the empty initial-intents array adds
	 * no extra targets.
	 */
	public static Intent createPhotoPickerIntent() {
		Intent intent = Intent.createChooser(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), LocaleManager.getString("Photo source"));
		intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[0]);
		return intent;
	}
}

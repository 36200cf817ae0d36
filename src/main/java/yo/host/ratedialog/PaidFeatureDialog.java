/*
 * Builds and shows a dialog that offers a paid feature in up to three ways: the add button or
 * image opens the store or unlock screen, an optional trial button runs the reward action, and a
 * reward box either plays a rewarded video (with an interstitial fallback) or runs the action
 * directly. Callers set the public fields and setters, and optionally prepareRewardedVideo, before
 * calling show(). Every close goes through dismissListener, which releases the video controller
 * and fires finishSignal; back, outside taps and "Not now" also run cancelAction first.
 */
package yo.host.ratedialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.DisplayInfo;
import app.events.Signal;
import app.core.color.ColorUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;

public class PaidFeatureDialog {
	public String rewardText;
	public String fullVersionDescription;
	public String notNowText;

	public void setTrialDays(int trialDays) {
		this.trialDays = trialDays;
	}

	/**
	 * Call this before show(): show reads rewardedVideo once to decide whether the reward button
	 * plays a video or runs rewardAction. The listener passes the controller's success flag to
	 * onRewardFinished.
	 */
	public void prepareRewardedVideo(RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
		this.rewardedVideo = new RewardedVideoWithFallbackController(this.activity, rewardedVideoOwner, interstitialOwner);
		this.rewardedVideo.onFinish.add((Listener<Event>)(e)->{
			PaidFeatureDialog.this.onRewardFinished(((RewardedVideoWithFallbackController.FinishEvent)e).success);
		});
	}

	public Runnable cancelAction;
	public boolean showRewardBox;
	private Runnable rewardAction;
	private Dialog dialog;
	private int requestCode;
	public String addButtonText;
	public boolean showNotNow;
	public Signal finishSignal;
	private int imageResId;
	private String imageLanguages;
	private String imageBasePath;
	private int trialDays;
	private String summary;
	private String title;
	private final Activity activity;
	/**
	 * Runs on every close: button, cancel or onRewardFinished. The null check matters because
	 * onRewardFinished has already disposed and cleared the controller by the time it dismisses.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			if (PaidFeatureDialog.this.rewardedVideo != null) {
				PaidFeatureDialog.this.rewardedVideo.dispose();
				PaidFeatureDialog.this.rewardedVideo = null;
			}

			PaidFeatureDialog.this.finishSignal.dispatch(null);
		}
	};
	private RewardedVideoWithFallbackController rewardedVideo;
	/**
	 * Fired by back, an outside touch or the "Not now" link through dialog.cancel(). Android then
	 * dismisses the dialog, so dismissListener runs after this.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			if(cancelAction != null) {
				cancelAction.run();
			}

		}
	};

	/**
	 * imageResId starts at -1, which means no image: the view stays hidden and is not clickable.
	 */
	public PaidFeatureDialog(Activity activity, String title, String summary, int requestCode) {
		this.showRewardBox = true;
		this.addButtonText = LocaleManager.getString("Get Full Version");
		this.showNotNow = true;
		this.finishSignal = new Signal();
		this.imageResId = -1;
		this.activity = activity;
		this.title = title;
		this.summary = summary;
		this.requestCode = requestCode;
	}

	/**
	 * The trial button, the reward button without a video, and a successful video all run
	 * rewardAction, so it must be non-null whenever one of them can be shown.
	 */
	public void show(final Runnable rewardAction) {
		this.rewardAction = rewardAction;
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View content = inflater.inflate(R.layout.paid_feature_dialog_layout, null);
		int ori = this.activity.getResources().getConfiguration().orientation;
		// A value of 1 is Configuration.ORIENTATION_PORTRAIT; landscape and undefined both count
		// as not portrait.
		boolean portrait = ori == 1;
		// The branded app-name box is the inverse of the reward box: it is visible only when
		// showRewardBox is false.
		content.findViewById(R.id.yowindow_box).setVisibility(this.showRewardBox?View.GONE:View.VISIBLE);
		if(!this.showRewardBox) {
			String titleView = LocaleManager.getString("YoWindow Weather");
			((TextView)content.findViewById(R.id.app_name)).setText(titleView);
		}

		TextView titleView1 = (TextView)content.findViewById(R.id.title);
		titleView1.setVisibility(this.title != null?View.VISIBLE:View.GONE);
		if(this.title != null) {
			titleView1.setText(this.title);
		}

		TextView summaryView = (TextView)content.findViewById(R.id.summary);
		// Hidden when there is no summary, or in landscape while DPI scaling is enabled. For
		// example, a non-null summary in landscape with scaling on is set but stays GONE.
		summaryView.setVisibility(this.summary == null || !portrait && DisplayInfo.dpiScalingEnabled?View.GONE:View.VISIBLE);
		if(this.summary != null) {
			summaryView.setText(this.summary);
		}

		String fullVersionNameView = this.fullVersionDescription;
		if(fullVersionNameView == null) {
			fullVersionNameView = LocaleManager.getString("Remove limitations");
		}

		((TextView)content.findViewById(R.id.full_version_description)).setText(fullVersionNameView);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setView(content).setCancelable(true);
		final Dialog dialog = builder.create();
		this.dialog = dialog;
		dialog.setOnDismissListener(this.dismissListener);
		dialog.setOnCancelListener(this.cancelListener);
		Button addButton = (Button)content.findViewById(R.id.add_button);
		addButton.setText(this.addButtonText);
		// openUnlock picks the target from the subscription state. The dialog stays open after the
		// click.
		addButton.setOnClickListener((View button) -> {
			PlayStoreHelper.openUnlock(this.activity, this.requestCode);
		});

		ImageView imageViewView = (ImageView)content.findViewById(R.id.image);
		// The same click-to-unlock action is attached to the image only when a drawable is
		// configured.
		if(this.imageResId != -1) {
			imageViewView.setImageDrawable(this.activity.getResources().getDrawable(this.imageResId));
			imageViewView.setOnClickListener((image)->{
				PlayStoreHelper.openUnlock(PaidFeatureDialog.this.activity, PaidFeatureDialog.this.requestCode);
			});
		}

		imageViewView.setVisibility(this.imageResId != -1 && (portrait || !DisplayInfo.dpiScalingEnabled)?View.VISIBLE:View.GONE);
		// Chooses the remote image language. Ukrainian uses the Russian image. The current
		// language is used if it appears in the comma-separated list, otherwise "en", otherwise
		// nothing is loaded and the local drawable stays. Example: list "en,ru", locale "uk" gives
		// imageBasePath + "/ru.jpg"; locale "fr" gives "/en.jpg". Entries must contain no spaces,
		// because split does not trim them.
		String langCode = LocaleManager.getLanguageCode(LocaleManager.getLocale());
		if("uk".equals(langCode)) {
			langCode = "ru";
		}

		String langCodeToLoad = null;
		if(this.imageLanguages != null) {
			String[] languages = this.imageLanguages.split(",");
			if(StringUtils.instance.containsString(languages, langCode)) {
				langCodeToLoad = langCode;
			}

			if(langCodeToLoad == null && StringUtils.instance.containsString(languages, "en")) {
				langCodeToLoad = "en";
			}
		}

		if(langCodeToLoad != null) {
			String imagePath = this.imageBasePath + "/" + langCodeToLoad + ".jpg";
			// imageResId doubles as the Picasso placeholder, so the local drawable stays visible
			// until the download replaces it.
			ImageLoader.loadImage(this.activity, imagePath, this.imageResId, imageViewView);
		}

		// Zero means no trial. A value of 1 shows "Final day" on a highlight background with white
		// text (-1 is opaque white); any other value, such as 5, shows "Days left: 5".
		boolean hasTrial = this.trialDays != 0;
		content.findViewById(R.id.trial_box).setVisibility(hasTrial?View.VISIBLE:View.GONE);
		if(hasTrial) {
			TextView trialDaysLeft = (TextView)content.findViewById(R.id.trial_days_left_notice);
			String trialDaysT = null;
			if(this.trialDays == 1) {
				trialDaysT = LocaleManager.getString("Final day");
				trialDaysLeft.setBackgroundColor(ColorUtils.toColor(11475200));
				trialDaysLeft.setTextColor(-1);
			} else {
				trialDaysT = LocaleManager.getString("Days left:") + " " + this.trialDays;
			}

			trialDaysLeft.setText(trialDaysT);
			Button tryButton = (Button)content.findViewById(R.id.try_button);
			tryButton.setText(LocaleManager.getString("Try"));
			// Dismissing after the action triggers dismissListener, so finishSignal fires once the
			// trial has started.
			tryButton.setOnClickListener((button) -> {
				rewardAction.run();
				dialog.dismiss();
			});
		}

		// The reward box needs showRewardBox and no trial, so the trial box and the reward box
		// never appear together.
		View rewardBox = content.findViewById(R.id.reward_box);
		rewardBox.setVisibility(this.showRewardBox?View.VISIBLE:View.GONE);
		if(this.showRewardBox) {
			boolean showReward = !hasTrial;
			rewardBox.setVisibility(showReward?View.VISIBLE:View.GONE);
			if(showReward) {
				TextView watchRewardText = (TextView)content.findViewById(R.id.watch_reward_text);
				String watchRewardString = this.rewardText;
				if(watchRewardString == null) {
					watchRewardString = LocaleManager.getString("Watch a short video to unlock the feature");
				}

				watchRewardText.setText(watchRewardString);
				// Captured once when the dialog is built. Without a controller the explanation
				// text is hidden and the button reads "Try", running rewardAction and closing
				// immediately.
				boolean videoReady = this.rewardedVideo != null;
				watchRewardText.setVisibility(videoReady?View.VISIBLE:View.GONE);
				Button watchRewardView = (Button)content.findViewById(R.id.watch_reward_video);
				watchRewardView.setText(LocaleManager.getString(videoReady?"Watch video":"Try"));
				watchRewardView.setOnClickListener((button) ->{
					if(videoReady) {
						PaidFeatureDialog.this.showRewardedVideo();
					} else {
						PaidFeatureDialog.this.rewardAction.run();
						dialog.dismiss();
					}

				});
			}
		}

		String notNowString = this.notNowText;
		if(notNowString == null) {
			notNowString = LocaleManager.getString("Not now");
		}

		SpannableString m = new SpannableString(notNowString);
		// Underlines the whole label so it reads as a link; its click cancels rather than
		// dismisses, which also runs cancelAction.
		m.setSpan(new UnderlineSpan(), 0, m.length(), 0);
		TextView notNowView = (TextView)content.findViewById(R.id.not_now);
		notNowView.setVisibility(this.showNotNow?View.VISIBLE:View.GONE);
		notNowView.setText(m);
		notNowView.setOnClickListener((button) -> {
			dialog.cancel();
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void showRewardedVideo() {
		this.rewardedVideo.show();
	}

	/**
	 * rewardAction runs only when the video reports success. The controller is disposed and
	 * cleared before dismiss, so dismissListener skips a second dispose; the dialog closes whether
	 * or not the user earned the reward.
	 */
	private void onRewardFinished(boolean success) {
		if(success) {
			this.rewardAction.run();
		}

		this.rewardedVideo.dispose();
		this.rewardedVideo = null;
		this.dialog.dismiss();
	}

	/**
	 * The drawable is shown directly, used as the download placeholder, and makes the image open
	 * the unlock target.
	 */
	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}

	/**
	 * basePath is joined as basePath + "/" + code + ".jpg"; languageCodes is a comma-separated
	 * list such as "en,ru".
	 */
	public void setImagePaths(String basePath, String languageCodes) {
		this.imageBasePath = basePath;
		this.imageLanguages = languageCodes;
	}

}

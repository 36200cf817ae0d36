/*
 * Offers the user to make a photo landscape. launch() turns the offer's launch count off and shows
 * a dialog; Add or the image starts a GuideLaunchTask directly, and the end of that task finishes
 * this step, while cancelling the dialog counts as a skip. A skip with Remind Me Later checked
 * reschedules the offer with a doubled interval.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.core.DebugLog;

import app.stage.screen.GuideController;

import rs.lib.core.Analytics2;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferOptions;

public class PhotoLandscapeGuide extends TutorialStepController {
    /**
     * The running launch task, set by launchGuide and cleared in onGuideDone.
     */
    private GuideLaunchTask guide;
    /**
     * Runs once when the launch task ends; a user cancel there is handled like skipping the
     * dialog.
     */
    private Listener<LandscapeGuideBase> onGuideDone = new Listener<LandscapeGuideBase>() {
        @Override
        public void onEvent(LandscapeGuideBase e) {
            DebugLog.logInfo("cancelled=" + PhotoLandscapeGuide.this.guide.cancelledByUser);
            if (guide.cancelledByUser) onSkipped();
            guide = null;
            finish();
        }
    };

    public PhotoLandscapeGuide(GuideHost controller) {
        super(controller);
    }

    /**
     * Read from the checkbox, which starts checked, whenever the dialog closes.
     */
    private boolean remindMe = false;

    /**
     * Nothing is rescheduled if a photo landscape was made. Otherwise, with remindMe, the next
     * offer comes after the current delta and the delta doubles: at launch 20 with delta 5, the
     * offer returns at launch 25 with delta 10. Without remindMe the count stays -1 from launch().
     */
    private void onSkipped() {
        DebugLog.logInfo("skipped, remindMe=" + remindMe);
        if (GeneralOptions.isPhotoLandscapeMade()) {
            finish();
            return;
        }
        if (remindMe) {
            long launchCount = GeneralOptions.getLaunchCount();
            long launchDelta = OfferOptions.getOfferLaunchDelta(OfferOptions.photoLandscapeOfferId);
            OfferOptions.setOfferLaunchDelta(OfferOptions.photoLandscapeOfferId, launchDelta * 2);
            OfferOptions.setOfferLaunchCount(OfferOptions.photoLandscapeOfferId, launchCount + launchDelta);
        }
        finish();
    }

    private void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(this.getMainActivity());
        View dialogLayout = inflater.inflate(R.layout.create_photo_landscape_dialog_layout, null);
        CheckBox remindCheckBox = dialogLayout.findViewById(R.id.alert_checkbox);
        remindCheckBox.setVisibility(View.VISIBLE);
        remindCheckBox.setChecked(true);
        remindCheckBox.setText(LocaleManager.getString("Remind Me Later"));

        String summary = LocaleManager.getString("Add your photo to YoWindow");
        TextView tv = dialogLayout.findViewById(R.id.summary);
        tv.setText(summary);

        AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getContext());
        builder.setView(dialogLayout).setCancelable(true);
        Dialog dialog = builder.create();

        Button button = dialogLayout.findViewById(R.id.add_button);
        button.setText(LocaleManager.getString("Add"));
        button.setOnClickListener(view -> {
            launchGuide();
            dialog.dismiss();
        });

        ImageView imageView = dialogLayout.findViewById(R.id.image);
        Drawable drawable = ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.eiffel_tower_512, null);
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(view -> {
            remindMe = remindCheckBox.isChecked();
            launchGuide();
            dialog.dismiss();
        });

        // Touching outside cancels the dialog, which counts as a skip.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialogInterface -> {
            remindMe = remindCheckBox.isChecked();
            onSkipped();
        });

        // Runs on every close, including the Add button path that does not read the checkbox
        // itself, so a later onGuideDone sees the user's choice.
        dialog.setOnDismissListener(dialogInterface -> {
            remindMe = remindCheckBox.isChecked();
        });

        dialog.show();
    }

    @Override
    protected void launch() {
        Analytics2.trackEvent("photo_landscape_guide_launch", null);
        // -1 stops GuideHost from offering this again until onSkipped reschedules it.
        OfferOptions.setOfferLaunchCount(OfferOptions.photoLandscapeOfferId, -1);
        showDialog();
    }

    /**
     * The task is started directly, not through GuideHost.startGuide, so this guide stays the
     * host's current guide while the task runs.
     */
    public void launchGuide() {
        Analytics2.trackEvent("photo_landscape_button_discovery", null);
        GuideLaunchTask guide = new GuideLaunchTask(controller);
        guide.immediate = true;
        guide.title = LocaleManager.getString("Add your photo to YoWindow");
        guide.cancelable = true;
        guide.state = GuideController.STATE_PRESENT;
        guide.finishedEvent.addOnce(onGuideDone);
        this.guide = guide;
        guide.start();
    }
}

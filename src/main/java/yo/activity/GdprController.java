/*
 * Keeps a consentNeeded flag that mirrors whether an answer is stored: prepare, and
 * onStartupTaskFinish through it, reload the flag from GeneralOptions, and saveAnswer writes both
 * preferences and clears it. showConsentForm shows one non-cancelable dialog whose buttons call
 * saveAnswer. isPersonalizedAdsEnabled combines the flag with the stored choice, and dispose
 * closes any open dialog and drops the AppController.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;

import app.core.DebugLog;
import app.main.AppController;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;

import yo.host.options.GeneralOptions;

/**
 * Asks users in the GDPR region whether ads may be personalised. The answer is stored, so the
 * question comes once; until it is answered only non-personalised ads may be shown.
 */
public class GdprController {
    private static final String KEY_ANSWERED = "gdpr_consent_answered";
    private static final String KEY_PERSONALIZED = "gdpr_personalized_ads";

    private AppController app;
    private boolean consentNeeded;
    private AlertDialog dialog;

    public GdprController(AppController app) {
        this.app = app;
    }

    /**
     * Reads the stored answer before the ads start.
     */
    public void prepare() {
        // A missing preference reads as false, so on a first start consentNeeded becomes true.
        consentNeeded = !GeneralOptions.getPrefBoolean(KEY_ANSWERED, false);
    }

    /**
     * The startup task brings the consent state up to date; a failed task leaves the stored
     * answer as it is.
     */
    public void onStartupTaskFinish(Task2 task) {
        if (task.getError() != null) {
            DebugLog.logInfo("GdprController: startup task error=" + task.getError());
        }
        // Runs on success and on failure alike; the error is only logged.
        prepare();
    }

    public boolean isConsentNeeded() {
        return consentNeeded;
    }

    public void showConsentForm() {
        Activity activity = app == null ? null : app.getActivity();
        // The dialog field stops a second dialog from opening over one already showing. With no
        // activity nothing is shown and consentNeeded stays as it was.
        if (activity == null || dialog != null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(LocaleManager.getString("Show personalized ads?"));
        builder.setPositiveButton(LocaleManager.getString("Yes"), (d, which) -> saveAnswer(true));
        builder.setNegativeButton(LocaleManager.getString("No"), (d, which) -> saveAnswer(false));
        // Not cancelable, so the back button or an outside tap cannot close it without an answer.
        builder.setCancelable(false);
        dialog = builder.create();
        // Clearing the field on dismiss lets a later call show the form again.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
    }

    private void saveAnswer(boolean personalized) {
        GeneralOptions.setPrefBoolean(KEY_PERSONALIZED, personalized);
        GeneralOptions.setPrefBoolean(KEY_ANSWERED, true);
        // The flag is cleared here as well as stored, so isPersonalizedAdsEnabled sees the answer
        // at once without another prepare call.
        consentNeeded = false;
    }

    public void dispose() {
        if (dialog != null) {
            // The listener is removed first so dismiss does not run it; the field is cleared by
            // hand instead.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        app = null;
    }

    public boolean isPersonalizedAdsEnabled() {
        // False while no answer is stored, whatever the personalised preference holds; true only
        // after a yes.
        return !consentNeeded && GeneralOptions.getPrefBoolean(KEY_PERSONALIZED, false);
    }
}

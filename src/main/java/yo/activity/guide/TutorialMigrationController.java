/*
 * Offers, as a tutorial step on API 29+, to move user-authored landscapes into permitted storage.
 * isMigrationNeeded() checks the show flag, the "landscape_moved_to_storage" preference, a 24-hour
 * wait since the last offer, read storage permission and that landscape files exist. onStart()
 * runs a StoragePermissionWizard in migration mode and stamps the time. The wizard's single result
 * saves the show-again choice and finishes the step, and starts
 * MoveLandscapesToPermittedStorageTask only on OK.
 */
package yo.activity.guide;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.io.File;

import app.util.SystemServices;

import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.host.StoragePermissionWizard;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.options.GeneralOptions;
import yo.valdero.core.PhotoLandscapeHelper;

public class TutorialMigrationController extends TutorialStepController {

	public TutorialMigrationController(GuideHost host) {
		super(host);
	}

	private void launchMigration() {
		MoveLandscapesToPermittedStorageTask t = new MoveLandscapesToPermittedStorageTask();
		t.start();
	}

    private StoragePermissionWizard wizard;
	private Listener<StoragePermissionWizard.Result> resultListener =  new Listener<StoragePermissionWizard.Result>() {
		@Override
		public void onEvent(StoragePermissionWizard.Result result) {
			GeneralOptions.authoredLandscapesGuide.setShow(wizard.getShowAgain());
			wizard = null;
			// If the step was stopped while the wizard ran, neither finish() nor the migration
			// happens, even on OK.
			if (TutorialMigrationController.this.stopped) return;
			finish();

			if (StoragePermissionWizard.Result.OK == result) {
				launchMigration();
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		if (stopped) {
			if (wizard != null) {
				// A wizard still open when the step is stopped is cancelled.
				wizard.cancel();
				wizard = null;
			}
		}
	}

	@Override
	protected void onStart() {
		// A leftover wizard here means onStart() ran again before a result or onStop() cleared it.
		CoreUtils.assertNull(wizard, "Wizard NOT null");
		wizard = new StoragePermissionWizard(getActivityController(), getActivityController().getActivityResultRouter());
		wizard.resultEvent.addOnce(resultListener);
		wizard.start(StoragePermissionWizard.Mode.MIGRATION);
        GeneralOptions.authoredLandscapesGuide.setTimestamp(DateUtil.now());
	}

	public static boolean isMigrationNeeded(Context context) {
		if (Build.VERSION.SDK_INT < 29) return false;
		if (!GeneralOptions.authoredLandscapesGuide.isShow()) return false;

		if (GeneralOptions.getPrefBoolean("landscape_moved_to_storage", false)) {
			return false;
		}

		long now = DateUtil.now();
		long time = GeneralOptions.authoredLandscapesGuide.getTimestamp();

		if (!DateUtil.isZero(time) && now - time < 24 * 60 * 60 * 1000) {
			return false;
		}

		if (!SystemServices.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return false;
		}

		PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(context);
		// When no files are found, the show flag is cleared, so later checks stop at the show-flag
		// test without listing files again.
		if (PhotoLandscapeHelper.listLandscapeFiles(new File(photoLandscapeHelper.getDirectory(1))).isEmpty()) {
			// user has nothing to migrate!
			GeneralOptions.authoredLandscapesGuide.setShow(false);
			return false;
		}
		return true;
	}
}

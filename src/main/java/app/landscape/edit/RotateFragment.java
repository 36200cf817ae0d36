/*
 * Lets the user change the photo's orientation through a PanAndCropController with cropping turned
 * off and a sky-colored background; an orientation change is the only thing hasChanges reports.
 * The layout button, the menu items and Back either move the flow to step 10 or request a save.
 * The confirmed flag and isSaved() then decide in finishActivity whether the navigator finishes or
 * goes to step 10. For camera photos with a source photo, Back first shows a warning dialog.
 */
package app.landscape.edit;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.valdero.utils.AppLog;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.valdero.core.PhotoData;

public class RotateFragment extends BaseEditorFragment {

    /**
     * Created in onCreateView; bindLandscape, the menu and the lifecycle callbacks all call into
     * it, so they rely on the view having been created.
     */
    private PanAndCropController cutFrameController;
    /**
     * Set when the user accepts; lets finishActivity finish the navigator even when isSaved() is
     * false.
     */
    private boolean confirmed;

    public RotateFragment() {
        super("RotateFragment");
    }

    @Override
    public boolean showsToolbar() {
        return false;
    }

    @Override
    public void bindLandscape(PhotoData photoData) {
        // The controller gets the photo and its result bitmap before the base class binds it.
        if (photoData == null) {
            return;
        }
        this.cutFrameController.onPhotoLoaded(photoData, photoData.resultBitmap);
        super.bindLandscape(photoData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cut_frame_fragment, container, false);
        this.cutFrameController = new PanAndCropController(this);
        this.cutFrameController.setCropEnabled(false);
        this.cutFrameController.bindViews(view);
        this.cutFrameController.setSkyColorBackground(true);
        Button actionButton = view.findViewById(R.id.button);
        // With a source photo the button moves the flow to step 10 without saving; otherwise it
        // requests a save.
        actionButton.setOnClickListener(v -> {
            PhotoData photoData = getPhotoData();
            if (photoData == null) {
                return;
            }
            if (photoData.hasSourcePhoto()) {
				closeWithNavigation();
			} else {
				confirmSave();
			}
        });
        return view;
    }

    private void confirmSave() {
        this.setSaveRequired(true);
        this.confirmed = true;
    }

    @Override
    public boolean hasChanges() {
        return this.cutFrameController.hasOrientationChanged();
    }

    @Override
    protected String getTitle() {
        return LocaleManager.getString("New landscape");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The controller chooses the menu; a non-positive id means no menu.
        int menuId = this.cutFrameController.getMenuId();
        if (menuId > 0) {
            inflater.inflate(menuId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            closeWithNavigation();
            return true;
        }
        if (item.getItemId() == R.id.accept) {
            confirmSave();
            return true;
        }
        // Other items are reported unhandled without asking the base class.
        return false;
    }

    private void closeWithNavigation() {
		getFlow().showStep(10);
	}

    @Override
    protected void finishActivity() {
        if (!isSaved() && !this.confirmed){
            getNavigator().goToStep(10);
        } else {
            getNavigator().onFinish();
        }
        super.finishActivity();
    }

    @Override
    public boolean handleBack() {
        if (super.handleBack()) {
            return true;
        }
        PhotoData photoData = getPhotoData();
		// Photo data may not be bound yet. Camera photos with a source photo
		// warn before leaving, because their unsaved changes would be lost.
		if (photoData != null && photoData.hasSourcePhoto() && this.getLaunchArgs().getBoolean("extra_is_camera_photo", false)) {
			showUnsavedWarning();
			return true;
		}
        // Otherwise Back requests a save only when the photo is ready and the orientation changed;
        // in all other cases it returns false and Back goes ahead.
        return trySave();
    }

	private boolean trySave() {
		if (!isPhotoReady() || !hasChanges()) {
			return false;
		}
        this.setSaveRequired(true);
		return true;
	}

	private void showUnsavedWarning() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(LocaleManager.getString("Warning"));
		b.setMessage(LocaleManager.getString("Your changes will be lost"));
		// OK requests a save when there is something to save and otherwise goes to step 10; Cancel
		// only closes. The dialog cannot be dismissed by Back or an outside tap.
		b.setPositiveButton("OK", (DialogInterface.OnClickListener) (dialog, which) -> {
            if (!trySave()) {
				getNavigator().goToStep(10);
            }
        });
		b.setNegativeButton(LocaleManager.getString("Cancel"), (DialogInterface.OnClickListener) (dialog, which) -> {
        });
		b.setCancelable(false);
		AlertDialog d = b.create();
		d.show();
	}

    @Override
    public void resetState() {
        this.cutFrameController.pauseCropping();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is told to hide after the base stop has run.
        this.cutFrameController.onHide();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppLog.info("RotateFragment", "onConfigurationChanged: orientation=%d", configuration.orientation);
        this.cutFrameController.onConfigurationChanged(configuration);
    }
}

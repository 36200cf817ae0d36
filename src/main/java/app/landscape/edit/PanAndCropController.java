/*
 * Runs a pan-and-crop editor screen: it binds a crop view and its buttons, feeds the loaded photo
 * and any saved per-orientation framing into that view, and writes the user's framing back into
 * the landscape manifest. bindViews must run first, because it assigns cropView and nextButton and
 * reads the device orientation that the other methods use. onPhotoLoaded keeps the manifest's
 * portrait and landscape orientation info as a snapshot, which hasOrientationChanged later
 * compares with the live manifest. On a configuration change, the framing for the old orientation
 * is stored before the new orientation is applied. Rotating the photo changes the default view's
 * rotation and resets the display-mode params before the photo is set again.
 */
package app.landscape.edit;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.render.Vector2;

import app.valdero.utils.AppLog;

import rs.lib.core.Debug2;
import rs.lib.mp.display.Point2;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.editor.CropImageView;
import yo.valdero.core.PhotoData;

public class PanAndCropController {
	private final BaseEditorFragment host;
	private CropImageView cropView;
	/**
	 * Portrait and landscape info captured in onPhotoLoaded. It stays null until then, and in that
	 * state hasOrientationChanged returns false.
	 */
	private OrientationPair orientationState;
	private View guideSection;
	private View rotateLeftButton;
	private View rotateRightButton;
	private Button nextButton;
	/**
	 * Android Configuration orientation value now on screen. Both storing and applying framing use
	 * it as the key into the manifest.
	 */
	private int orientation;
	private int rotationCount = 0;
	/**
	 * accepted picks between the accept and forward menus. cropEnabled starts true and is passed
	 * to the view in bindViews and checked before the hint is shown.
	 */
	private boolean accepted, cropEnabled;
	/**
	 * Stays -1 until updateNextButton runs, from bindViews or from setAccepted.
	 */
	private int menuId = -1;
	private boolean leftRotateShown = true;
	/**
	 * This flag is static, so every controller shares it. onHide clears it so the hint can appear
	 * again on the next showing.
	 */
	private static boolean hintShown;

	public PanAndCropController(BaseEditorFragment host) {
		this.host = host;
		cropEnabled = true;
	}

	/**
	 * Pushes the saved framing for the current orientation into the crop view. If there is no
	 * photo data yet, the view keeps its current framing.
	 */
	private void applyLandscapeOrientation() {
		AppLog.info("PanAndCropController", "applyLandscapeOrientationInfo");
		LandscapeManifest.OrientationInfo info = getLandscapeOrientationInfo();
		if (info == null) {
			AppLog.info("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
			return;
		}
		cropView.setLandscapeOrientationInfo(info);
	}

	private Activity getHostActivity() {
		return host.getActivity();
	}

	/**
	 * Returns null before photo data exists. After that it returns the manifest entry for the
	 * current orientation, which can also be null when none has been stored.
	 */
	private LandscapeManifest.OrientationInfo getLandscapeOrientationInfo() {
		if (getPhotoData() == null) {
			AppLog.info("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
			return null;
		}
		return getPhotoData().landscapeInfo.getManifest().getOrientationInfo(orientation);
	}

	private PhotoData getPhotoData() {
		return host.getPhotoData();
	}

	private Resources getHostResources() {
		return host.getResources();
	}

	/**
	 * Clears both the manifest's display-mode params and the view's orientation info, so the next
	 * setPhoto lays the photo out without any earlier framing. Photo data and cropView must both
	 * be present.
	 */
	private void resetPivotAndScale() {
		AppLog.info("PanAndCropController", "resetPivotAndScale");
		getPhotoData().landscapeInfo.getManifest().resetDisplayModeParams();
		cropView.setLandscapeOrientationInfo(null);
	}

	private void showHintOnce() {
		if (!hintShown) {
			host.showHint((ViewGroup)guideSection, LocaleManager.getString("Arrange the landscape on the screen") + "\n" +
				LocaleManager.getString("Zoom with your fingers"));
			hintShown = true;
		}
	}

	/**
	 * When accepted, it uses the accept menu with the done label. Otherwise it uses the forward
	 * menu with the label "Next".
	 */
	private void updateNextButton() {
		if (accepted) {
			menuId = R.menu.sky_eraser_accept;
			nextButton.setText(LocaleManager.getDoneLabel());
		} else {
			menuId = R.menu.sky_eraser_forward;
			nextButton.setText(LocaleManager.getString("Next"));
		}
	}


	/**
	 * This must be called before onPhotoLoaded, rotation or orientation changes, because those
	 * methods dereference cropView and nextButton.
	 */
	public void bindViews(View view) {
		this.cropView = (CropImageView)view.findViewById(R.id.editor_view);
		cropView.setCropEnabled(cropEnabled);

		new Handler();
		// The orientation is set from the current resources configuration, so later store and
		// apply calls use the right manifest key.
		this.setCurrentOrientation(getHostResources().getConfiguration().orientation);
		ViewGroup previewContainer = (ViewGroup)view.findViewById(R.id.preview_container);

		cropView.setCropEventListener(new CropImageView.CropEventListener() {
			@Override
			public void onCropStart() {
			}

			@Override
			public void onCropEnd() {
			}
		});

		guideSection = view.findViewById(R.id.guide_section);
		rotateLeftButton = view.findViewById(R.id.rotate_left);
		// Position 0 rotates by -90 degrees and position 1 by +90; rotatePhoto makes the mapping.
		rotateLeftButton.setOnClickListener(view1 -> rotatePhoto(0));
		rotateLeftButton.setVisibility(leftRotateShown ? View.VISIBLE : View.INVISIBLE);

		rotateRightButton = view.findViewById(R.id.rotate_right);
		rotateRightButton.setOnClickListener(view1 -> rotatePhoto(1));
		rotateRightButton.setVisibility(!leftRotateShown ? View.INVISIBLE : View.VISIBLE);

		nextButton = (Button) view.findViewById(R.id.button);
		updateNextButton();
	}

	/**
	 * Framing is saved here only when photo data exists and reports no source photo.
	 */
	public void onHide() {
		PhotoData photoData = getPhotoData();
		if (photoData != null && !photoData.hasSourcePhoto()) {
			storeOrientationParams();
		}
		hintShown = false;
	}

	public void pauseCropping() {
		if (cropView != null) {
			cropView.pause();
		}
	}

	/**
	 * Nothing is saved until the view has finished setup. Values that overshoot the photo are
	 * clamped: a pivot y of 1081 on a photo 1080 high is stored as 1080, and the undisclosed width
	 * is capped at the photo width. A fresh OrientationInfo then replaces whatever was stored for
	 * the current orientation.
	 */
	public void storeOrientationParams() {
		AppLog.info("PanAndCropController", "storeOrientationParams: orientation=%d", orientation);
		boolean setupFinished = cropView.isSetupFinished();
		if (!setupFinished) {
			AppLog.info("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
			return;
		}
		LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;
		PointF pivot = cropView.getPhotoPivot();
		if (pivot.y > getPhotoData().height) {
			AppLog.info("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", pivot.y, getPhotoData().height);
			pivot.y = getPhotoData().height;
		}
		Vector2 undisclosedSize = cropView.getUndisclosedSize();
		if (undisclosedSize.x > getPhotoData().width) {
			AppLog.info("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", undisclosedSize.x, getPhotoData().width);
			undisclosedSize.x = getPhotoData().width;
		}
		if (Debug2.enabled) {
			cropView.getPhotoScale();
		}
		LandscapeManifest.OrientationInfo info = new LandscapeManifest.OrientationInfo();
		info.setPivot(new Point2(pivot.x, pivot.y));
		info.setUndisclosedSize(undisclosedSize);
		landscapeInfo.getManifest().setOrientationInfo(orientation, info);

	}

	/**
	 * Position 0 gives -90 degrees and position 1 gives +90. Any other value leaves degrees at 0,
	 * but the count still rises and the framing is still reset.
	 */
	private void rotatePhoto(int position) {
		rotationCount++;
		int degrees = 0;
		switch (position) {
			case 0:
				degrees = -90;
				break;
			case 1:
				degrees = 90;
				break;
		}

		PhotoData photoData = getPhotoData();
		LandscapeViewManifest viewManifest = photoData.landscapeInfo.getManifest().getDefaultView();
		viewManifest.rotate(degrees);
		viewManifest.resetHorizonLevel();

		// The view gets the manifest's rotation after the rotate call, not the delta alone.
		// Resetting before setPhoto keeps old framing from being applied to the rotated image,
		// which is taken from resultBitmap.
		cropView.setPhotoRotation(viewManifest.getRotation());
		resetPivotAndScale();
		cropView.setPhoto(photoData.resultBitmap, orientation);
	}

	/**
	 * Keeps the field and the view in step. cropView must be non-null.
	 */
	private void setCurrentOrientation(int orientation) {
		AppLog.info("PanAndCropController", "setCurrentOrientation: orientation=%d", orientation);
		this.orientation = orientation;
		cropView.setCurrentOrientation(orientation);
	}

	/**
	 * Returns true when the current info for either orientation no longer matches the snapshot
	 * taken at load.
	 */
	public boolean hasOrientationChanged() {
		if (orientationState == null) return false;
		return !orientationState.matches(getPhotoData().landscapeInfo);
	}

	public void setSkyColorBackground(boolean b) {
		cropView.setSkyColorBackground(b);
	}

	/**
	 * Returns without doing anything when the value is unchanged, so the label and menu are only
	 * reset on a real change.
	 */
	public void setAccepted(boolean accepted) {
		boolean changed = accepted != this.accepted;
		if (!changed) return;
		this.accepted = accepted;
		updateNextButton();
	}

	public void onPhotoLoaded(PhotoData photoData, Bitmap bitmap) {
		LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
		LandscapeViewManifest defaultView = manifest.getDefaultView();
		// Each entry is kept through copy() rather than as the live manifest object, and null
		// stays null.
		LandscapeManifest.OrientationInfo portrait = manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);
		if (portrait != null) portrait = portrait.copy();
		LandscapeManifest.OrientationInfo landscape = manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);
		if (landscape != null) landscape = landscape.copy();
		orientationState = new OrientationPair(portrait, landscape);
		nextButton.setVisibility(View.VISIBLE);

		// Asks the activity to rebuild its options menu, which picks up the now-visible next
		// button state.
		getHostActivity().invalidateOptionsMenu();

		// cropView is null after detachCropView; the snapshot is still taken in that case.
		// Orientation info, sample size and rotation are all set before setPhoto.
		if (cropView != null) {
			applyLandscapeOrientation();
			cropView.setRealPhotoSampleSize(photoData.sampleSize);
			cropView.setPhotoRotation(defaultView.getRotation());
			cropView.setPhoto(bitmap, orientation);
			if (cropEnabled) {
				showHintOnce();
			}
		}
	}

	public void detachCropView() {
		this.cropView = null;
	}

	public void setLeftRotateShown(boolean v) {
		leftRotateShown = v;
	}

	public int getMenuId() {
		return menuId;
	}

	/**
	 * The order matters here: framing must be stored under the old orientation before the field
	 * switches. Otherwise it would be saved under the new key.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		storeOrientationParams();
		setCurrentOrientation(newConfig.orientation);
		applyLandscapeOrientation();
	}

	public void setCropEnabled(boolean value) {
		this.cropEnabled = value;
	}

	/**
	 * Pairs the snapshot entries: the first is portrait and the second is landscape, the same
	 * order that matches reads them in.
	 */
	private class OrientationPair {
		public OrientationPair(LandscapeManifest.OrientationInfo first, LandscapeManifest.OrientationInfo second) {
			firstInfo = first;
			secondInfo = second;
		}

		public boolean matches(LandscapeInfo info) {
			LandscapeManifest manifest = info.getManifest();
			LandscapeManifest.OrientationInfo p = manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);
			LandscapeManifest.OrientationInfo l = manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);
			return sameInfo(p, firstInfo) && sameInfo(l, secondInfo);
		}

		/**
		 * Two nulls count as equal and a single null counts as different. Anything else goes to
		 * equals.
		 */
		private boolean sameInfo(LandscapeManifest.OrientationInfo info1, LandscapeManifest.OrientationInfo info2) {
			if (info1 == null && info2 == null) return true;
			if (info1 == null || info2 == null) return false;
			return info1.equals(info2);
		}

		private LandscapeManifest.OrientationInfo firstInfo;
		private LandscapeManifest.OrientationInfo secondInfo;
	}
}

/*
 * Holds the state of one photo being turned into a landscape: the source and output URIs, the
 * LandscapeInfo, the sample size and dimensions, transient bitmaps and a set of flags. All three
 * public constructors finish with validate, which checks only when Debug2.enabled is set.
 * writeToParcel and the Parcel constructor must stay in matching order, and updateFrom merges a
 * second instance field by field.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import rs.lib.core.Debug2;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * Describes one photo being edited into a landscape. Bitmaps are transient and are never written
 * to the Parcel. The locked and flagged fields are not written to the Parcel either.
 */
public class PhotoData implements Parcelable {
	public Uri sourcePhotoUri;
	public LandscapeInfo landscapeInfo;
	public int sampleSize;
	public int width;
	private boolean locked;
    private Uri outputUri;
	private boolean pendingSave;
	public int height;
	public transient Bitmap previewBitmap;
	public transient Bitmap resultBitmap;
	public transient Bitmap thumbnailBitmap;
	private boolean modified;
    private boolean flagged;

	private boolean skyEnabled = true;
    private boolean enabled = true;
    private boolean ready = true;

	public boolean processed;

    private PhotoData() {
        super();
    }
	
	/**
	 * Starts a photo that is pending save, with its output URI set to the LandscapeInfo's URI;
	 * validate is not called here.
	 */
	public static PhotoData create(LandscapeInfo info) {
        PhotoData res = new PhotoData();
		res.landscapeInfo = info;
		res.setPendingSave(true);
        res.setOutputUri(info.getUri());
		return res;
	}
	
	/**
	 * Throws when landscapeInfo is null. It also throws when the photo is not pending save, has no
	 * source URI and its LandscapeInfo has no local path. Example: new PhotoData(info, null)
	 * starts with pendingSave false, so an info without a local path throws.
	 */
	private void validate() {
		if (Debug2.enabled) {
			boolean isNew = sourcePhotoUri != null;
			boolean hasLandscapeInfo = landscapeInfo != null;
			if (!hasLandscapeInfo || (!getPendingSave() && !isNew && landscapeInfo.getLocalPath() == null)) {
				String path = landscapeInfo == null ? null : landscapeInfo.getLocalPath();
				String msg = String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, path);
				throw new RuntimeException("PhotoData instance is invalid: " + msg);
			}
		}
	}

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public void setPendingSave(boolean b) {
		pendingSave = b;
	}

    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

	public void setSkyEnabled(boolean enabled) {

		skyEnabled = enabled;
	}

	public boolean getSkyEnabled() {
		return skyEnabled;
	}
	
	public boolean hasSourcePhoto() {
		return sourcePhotoUri != null;
	}

	public boolean isRecycled() {
		// Returns false only when at least one of the preview and result bitmaps is set and none
		// of the set ones is recycled. Both null gives true, and a live preview with a recycled
		// result also gives true.
		if (previewBitmap != null || resultBitmap != null) if (previewBitmap == null || !previewBitmap.isRecycled()) if (resultBitmap == null || !resultBitmap.isRecycled()) return false;
		return true;
	}
	
	/**
	 * Recycles the result and preview bitmaps and nulls them, so repeat calls do nothing; the
	 * thumbnail is left alone.
	 */
	public void recycle() {
		recycleResult();
		recyclePreview();
    }

	public void recyclePreview() {
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
	}

	public void recycleResult() {
		if (resultBitmap != null) {
			resultBitmap.recycle();
			resultBitmap = null;
		}
	}

	@Override
	public String toString() {
		// Needs landscapeInfo with a default view and manifest; orientation is always printed as
		// 0.
		boolean wantSky = landscapeInfo.getDefaultView().getManifest().wantSky();
		String res = String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b]", super.toString(), sourcePhotoUri, 0, landscapeInfo, sampleSize, hasSourcePhoto(), wantSky);
		return res;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match PhotoData(Parcel) read for read, with each boolean written as
		// 1 or 0; landscapeInfo must be set.
		dest.writeInt(this.enabled ? 1 : 0);
		dest.writeInt(this.ready ? 1 : 0);
		dest.writeInt(this.skyEnabled ? 1 : 0);
		dest.writeInt(sampleSize);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(landscapeInfo.getLocalPath());
		dest.writeString(landscapeInfo.getManifest().serializeToString());
		dest.writeParcelable(sourcePhotoUri, 0);
		dest.writeInt(modified ? 1 : 0);
		dest.writeInt(processed ? 1 : 0);
		dest.writeInt(pendingSave ? 1 : 0);
		dest.writeParcelable(outputUri, 0);
	}
	
	public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
		public PhotoData createFromParcel(Parcel in) {
			return new PhotoData(in);
		}

		public PhotoData[] newArray(int size) {
			return new PhotoData[size];
		}
	};

    public void setModified(boolean b) {
        modified = b;
    }

    public boolean getPendingSave() {
        return pendingSave;
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getModified() {
        return modified;
    }

    public void setLocked(boolean b) {
        locked = b;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    /**
     * Bitmaps are shared, not copied, so recycling one through either instance affects both.
     * enabled, ready and modified are not copied and keep their defaults of true, true and false.
     */
    public PhotoData(PhotoData src) {
        super();
        if (src == null) {
            throw new IllegalArgumentException("Can't call copy constructor on null reference!");
        }
        locked = src.locked;
        outputUri = src.outputUri;
		pendingSave = src.pendingSave;
		sampleSize = src.sampleSize;
        width = src.width;
        height = src.height;
        previewBitmap = src.previewBitmap;
        resultBitmap = src.resultBitmap;
        landscapeInfo = src.landscapeInfo;
        thumbnailBitmap = src.thumbnailBitmap;
        sourcePhotoUri = src.sourcePhotoUri;
        flagged = src.flagged;
		skyEnabled = src.getSkyEnabled();
		processed = src.processed;
        validate();
    }

	/**
	 * A zero number or null reference in photoData means "keep the current value", so a size
	 * can never be reset to 0 this way. The flags are always overwritten.
	 */
	public void updateFrom(PhotoData photoData) {
		// Incoming bitmaps are adopted by reference, and the ones they replace are not recycled
		// here. modified, processed, pendingSave, locked, flagged and outputUri stay unchanged.
		enabled = photoData.getEnabled();
        ready = photoData.getReady();
		skyEnabled = photoData.getSkyEnabled();
		if (photoData.sampleSize != 0) {
			sampleSize = photoData.sampleSize;
		}
		if (photoData.height != 0) {
			height = photoData.height;
		}
		if (photoData.width != 0) {
			width = photoData.width;
		}
        if (photoData.landscapeInfo != null) {
			landscapeInfo = photoData.landscapeInfo;
		}
		if (photoData.resultBitmap != null) {
			resultBitmap = photoData.resultBitmap;
		}
		if (photoData.previewBitmap != null) {
			previewBitmap = photoData.previewBitmap;
		}
		if (photoData.thumbnailBitmap != null) {
			thumbnailBitmap = photoData.thumbnailBitmap;
		}
		if (photoData.sourcePhotoUri != null) {
			sourcePhotoUri = photoData.sourcePhotoUri;
		}
		validate();
	}

    /**
     * pendingSave stays false, so validate needs a non-null landscapeInfo plus either photoUri or
     * a local path on it.
     */
    public PhotoData(LandscapeInfo landscapeInfo, Uri photoUri) {
        this.landscapeInfo = landscapeInfo;
        sourcePhotoUri = photoUri;
        validate();
    }
	
	/**
	 * Reads in the order writeToParcel wrote. A null manifest string leaves landscapeInfo null,
	 * which makes validate throw when debugging is on. locked and flagged come back false.
	 */
	public PhotoData(Parcel src) {
		this.enabled = src.readInt() == 1;
		this.ready = src.readInt() == 1;
		this.skyEnabled = src.readInt() == 1;
		this.sampleSize = src.readInt();
		this.width = src.readInt();
		this.height = src.readInt();
		String localPath = src.readString();
		String savedManifestString = src.readString();
		if (savedManifestString != null) {
			// The LandscapeInfo is rebuilt from the saved manifest text and local path rather than
			// restored as one object.
			landscapeInfo = new LandscapeInfo(null);
			LandscapeManifest manifest = new LandscapeManifest();
			manifest.deserialize(savedManifestString);
			landscapeInfo.setManifest(manifest);
			landscapeInfo.setLocalPath(localPath);
		}
		sourcePhotoUri = (Uri) src.readParcelable(PhotoData.class.getClassLoader());
		modified = src.readInt() == 1;
		processed = src.readInt() == 1;
		pendingSave = src.readInt() == 1;
		outputUri = (Uri) src.readParcelable(PhotoData.class.getClassLoader());
		validate();
	}

	/**
	 * The photo being edited (the loaded result bitmap).
	 */
	public Bitmap getPhoto() {
		return resultBitmap;
	}

	/**
	 * The sky eraser needs its mask buffers: off when the photo loaded without memory for them.
	 */
	public boolean canErase() {
		return skyEnabled;
	}

	/** Pan and crop fits in memory (see PhotoLandscapeHelper.readPhoto). */
	public boolean canCrop() {
		return ready;
	}

	/** Horizon editing fits in memory. */
	public boolean canHorizon() {
		return enabled;
	}
}

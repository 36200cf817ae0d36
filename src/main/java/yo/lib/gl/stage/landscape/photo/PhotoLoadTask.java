/*
 * Loads a photo landscape's textures as child tasks of a task group: the photo, an optional depth
 * map and an optional parallax map. doStart checks the view's info and queues the loads, each
 * added as successive. For an id starting with http, a download step goes in first, so it comes
 * before the loads. doFinish runs when the group ends. On cancel or error it disposes the created
 * textures and stops or releases the photo load. On success it derives scale and keeps the mask
 * bitmap for the getters.
 */
package yo.lib.gl.stage.landscape.photo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.core.DebugLog;
import app.core.SystemContext;
import app.render.AsyncTask2;
import app.render.BaseTexture;
import app.eventloop.MainThreadDispatcher;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.task.ThreadedTask;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;

public class PhotoLoadTask extends TaskGroup {
	/**
	 * Set in doFinish to the inverse of the photo texture's sample size. A sample size of 2 gives
	 * 0.5.
	 */
	public float scale = 1;
	private BaseTexture myDepthTexture;
	private PhotoLandscapeView myLandscapeView;
	private BaseTexture myTexture;
	private BaseTexture myParallaxTexture;
	/**
	 * Filled only on a successful finish, from the photo load task's 8-bit mask.
	 */
	private Bitmap myMaskBitmap8;
	private PhotoTextureLoadTask myPhotoTextureLoadTask;
	private AsyncTask2 myParallaxTextureLoadTask;

	/**
	 * When the view has no info, the error is logged and the task is left without a name.
	 */
	public PhotoLoadTask(PhotoLandscapeView landscapeView) {
		myLandscapeView = landscapeView;
		LandscapeViewInfo landscapeViewInfo = myLandscapeView.getInfo();
		if (landscapeViewInfo == null) {
			ErrorLogger.logException(new IllegalStateException("info missing"));
			return;
		}
		String name = "PhotoLoadTask(), landscape.id=" + landscapeViewInfo.getLandscapeInfo().getId();
		setName(name);
	}

	@Override
	@TargetApi(12)
	public void doFinish(TaskEvent e) {
		super.doFinish(e);
		
		// On cancel or error no caller will use the textures, so each created one is disposed and
		// cleared.
		if (isCancelled() || getError() != null) {
			if (myTexture != null) {
				myTexture.dispose();
				myTexture = null;
			}
			if (myDepthTexture != null) {
				myDepthTexture.dispose();
				myDepthTexture = null;
			}
			if (myParallaxTexture != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			// A null photo task here means doStart never got as far as creating it. The debug log
			// buffer is attached to the report.
			if (myPhotoTextureLoadTask == null) {
				String error = "myPhotoTextureLoadTask is null, log...";
				error += "\n" + DebugLog.logBuffer;
				DebugLog.reportError(error);
			} else if (myPhotoTextureLoadTask.isRunning()) {
				myPhotoTextureLoadTask.cancel();
			} else {
				Bitmap bitmap8 = myPhotoTextureLoadTask.getMaskBitmap8();
				if (bitmap8 != null) {
					bitmap8.recycle();
				}
				myPhotoTextureLoadTask = null;
			}
		} else {
			// The group can still succeed when the parallax load has an error. In that case the
			// parallax texture is dropped, and getParallaxTexture returns null.
			if (myParallaxTextureLoadTask != null && myParallaxTextureLoadTask.getError() != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			float sampleSize = myTexture.getSampleSize();
			this.scale = 1.0f / sampleSize;
			// Ownership of the mask moves here, and the reference to the load task is released.
			myMaskBitmap8 = myPhotoTextureLoadTask.getMaskBitmap8();
			myPhotoTextureLoadTask = null;
		}
	}

	@Override
	protected void doStart() {

		if (myLandscapeView.getLandscape() == null) {
			throw new IllegalStateException(
					"myLandscapeView.landscape is null, v.isDisposed=" + myLandscapeView.isDisposed +
					", v.isAttached=" + myLandscapeView.isAttached + ", v.name=" + myLandscapeView.name);
		}
		LandscapeInfo lmi = myLandscapeView.getInfo().getLandscapeInfo();
		
		// Content URIs may lack a local path. Any other landscape must have one.
		if (!lmi.isContentUri() && lmi.getLocalPath() == null) {
			throw new RuntimeException("myLandscapeInfo.localPath missing, url=" + lmi.getId() + ", myLandscapeInfo...\n" + lmi + ", log...\n" + DebugLog.logBuffer);
		}
		
		String url = lmi.getId();
		if (url == null) {
			throw new RuntimeException("url is null");
		}
		
		LandscapeViewInfo info = myLandscapeView.getInfo();
		LandscapeViewManifest manifest = info.getManifest();
		DepthInfo depthMapInfo = manifest.getDepthInfo();
		ParallaxInfo parallaxInfo = manifest.getParallaxInfo();
		
		// Remote landscapes need their files downloaded first. The download task is added before
		// every load, and all of them are successive.
		if (url.startsWith("http") || url.startsWith("https")) {
			MainThreadDispatcher mtd = SystemContext.getInstance().mainThreadDispatcher;

			// The download group is built on the thread of the main-thread dispatcher. It stays
			// empty if this task has already finished or the landscape is gone.
			Task2 filesDownloadTask = new ThreadedTask(mtd, ()-> {
				TaskGroup group = new TaskGroup();
				if (isFinished()) {
					return group;
				}

				PhotoLandscape photoLandscape = (PhotoLandscape) myLandscapeView.getLandscape();
				if (photoLandscape == null) {
					ErrorLogger.logException(new IllegalStateException("landscape is null, view.attached=" + myLandscapeView.isAttached));
					return group;
				}

				group.add(myLandscapeView.createFileDownloadTask("mask.png"));
				group.add(myLandscapeView.createFileDownloadTask("photo.jpg"));
				// Map files are fetched only when the manifest declares the matching depth or
				// parallax info.
				if (depthMapInfo != null) {
					group.add(myLandscapeView.createFileDownloadTask("depth_map.jpg"));
				}

				if (parallaxInfo != null) {
					group.add(myLandscapeView.createFileDownloadTask("parallax_map.jpg"), true);
				}

				return group;
			});
			filesDownloadTask.setName("PhotoLoadTask.filesDownloadTask");
			add(filesDownloadTask, false, "successive");
		}
		
		YoStage yoStage = myLandscapeView.getYostage();

		// photo
		myTexture = yoStage.getRenderer().createTexture();
		myTexture.setName("photo, landscape.name=" + lmi.getManifest().getName());
		PhotoTextureLoadTask.Builder textureLoadTask = new PhotoTextureLoadTask.Builder(myTexture, info);
		textureLoadTask.cleanAlphaForFirstPixelRow = true;
		myTexture.setLoadTaskBuilder(textureLoadTask);
		AsyncTask2 task = textureLoadTask.create();
		myPhotoTextureLoadTask = (PhotoTextureLoadTask) task;
		// The mask is requested so that doFinish can collect it.
		myPhotoTextureLoadTask.createMaskBitmap8 = true;
		
		add(task, false, "successive");
		
		// depth map
		if (depthMapInfo != null) {
			String landscapeViewId = info.getId();
			// The file name carries the view id as a prefix when there is one. An id "v1" gives
			// "v1_depth_map.jpg".
			String mapFileName = landscapeViewId == null ? "depth_map.jpg" : landscapeViewId + "_" + "depth_map.jpg";
			myDepthTexture = yoStage.getRenderer().createTexture();
			// Depth data is loaded as a single-channel luminance texture.
			myDepthTexture.setPixelFormat(GLES20.GL_LUMINANCE);
			myDepthTexture.setName("depth, landscape.name=" + lmi.getManifest().getName());
			myDepthTexture.setLoadTaskBuilder(new DepthTextureLoadTask.Builder(myDepthTexture, lmi, mapFileName));
			task = myDepthTexture.getLoadTaskBuilder().create();
			add(task, false, "successive");
		}

		if (parallaxInfo != null) {
			String landscapeViewId = info.getId();
			String mapFileName = landscapeViewId == null ? "parallax_map.jpg" : landscapeViewId + "_" + "parallax_map.jpg";
			myParallaxTexture = yoStage.getRenderer().createTexture();
			myParallaxTexture.setPixelFormat(GLES20.GL_LUMINANCE);
			myParallaxTexture.setName("parallax, landscape.name=" + lmi.getManifest().getName());
			myParallaxTexture.setLoadTaskBuilder(new DepthTextureLoadTask.Builder(myParallaxTexture, lmi, mapFileName));
			// The reference is kept so that doFinish can check this load's error.
			task = myParallaxTextureLoadTask = myParallaxTexture.getLoadTaskBuilder().create();
			add(task, true, "successive");
		}

	}

	public BaseTexture getDepthTexture() {
		return myDepthTexture;
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	public BaseTexture getParallaxTexture() {
		return myParallaxTexture;
	}

	public BaseTexture getTexture() {
		return myTexture;
	}
}

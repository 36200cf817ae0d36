/*
 * Loads a photo landscape through a PhotoLoadTask and, when the task finishes, wraps the resulting
 * PhotoSprite in a rotated content container that is added to the part's content container while
 * attached. The container then fades in over a sky stub. The preload path or doAttach creates the
 * single in-flight task kept in myPhotoLoadTask; its finish callback takes ownership of the
 * textures and the mask bitmap, which disposeContent later releases together. doStart registers
 * for GL context restores and doDispose unregisters. A restore reloads at once when attached, or
 * sets a flag that the next doAttach acts on. updateLight and doReflectParallax re-apply tint,
 * fade alpha and parallax whenever content exists.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import app.core.DebugLog;
import app.render.BaseTexture;
import app.render.FrameRenderer;
import app.core.task.TimeoutTask;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.time.Timer;

import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PhotoLand extends LandPart {
	/**
	 * When detached, the flag makes doAttach reload rather than re-add the content it already
	 * holds.
	 */
	private Listener<Event> onGlContextRestored = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			if (PhotoLand.this.isAttached) {
				reloadContent();
			} else {
				PhotoLand.this.myGlContextRestorePending = true;
			}
		}
	};
	/**
	 * Parallax is applied only when both this flag and the stage-wide flag are set; it starts
	 * false, so parallax stays off until setParallaxEnabled(true).
	 */
	private boolean myIsParallaxEnabled;

	private static final String LOG_TAG = "PhotoLand";
	private BaseTexture myPhotoTexture;
	private BaseTexture myDepthTexture;
	private DisplayObject myContent;
	private Bitmap myMaskBitmap8;
	private PhotoSprite myPhotoSprite;
	private Timer myFadeInTimer;
	/**
	 * Replaced in updateLight by the array that the content returns from requestColorTransform.
	 */
	private float[] colorTransform = ColorMath.instance.createIdentity();
	/**
	 * Set in the finish callback from the rotation and the photo texture size; for example, 90
	 * degrees on a 1200x800 texture gives (800, 0).
	 */
	private Point2 myRotationShift = new Point2();
	/**
	 * Ranges from 0 to 1 and is passed as the multiply alpha in updateLight; fadeIn sets it and
	 * onFadeTick raises it.
	 */
	private float myContentAlpha = 1;
	private LandscapeStubOfSky myLandscapeStub;
	private Point2 myTempPoint = new Point2();
	/**
	 * The values -1, NaN and null mean no debug override, so the manifest's ParallaxInfo value is
	 * used.
	 */
	private int myDebugParallaxQuality = -1;
	private float myDebugParallaxFocus = Float.NaN;
	private Point2 myDebugParallaxRadius = null;
	private boolean myGlContextRestorePending = false;
	private BaseTexture myParallaxTexture;
	
	public PhotoLand(String id) {
		super(id);
	}
	
	private void detachLandscapeStub() {
		if (myLandscapeStub == null) throw new IllegalStateException("myLandscapeStub is null");
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}

	/**
	 * Stops the fade timer before the fields are cleared, because onFadeTick reads myFadeInTimer
	 * on every tick.
	 */
	private void disposeContent() {
		if (myContent == null) throw new IllegalStateException("myContent is null");
		if (myFadeInTimer != null) {
			myFadeInTimer.stop();
			myFadeInTimer.getOnTick().remove(onFadeTick);
			myFadeInTimer = null;
		}
		
		if (myLandscapeStub != null) detachLandscapeStub();

		// The content is detached from its parent before dispose so the container no longer
		// references a disposed child.
		DisplayObject content = myContent;
		DisplayObjectContainer contentParent = myContent.parent;
		if (contentParent != null) {
			contentParent.removeChild(content);
		}
		myContent.dispose();
		myContent = null;

		if (myPhotoTexture != null) {
			myPhotoTexture.dispose();
			myPhotoTexture = null;
		}
		if (myMaskBitmap8 != null) {
			myMaskBitmap8.recycle();
			myMaskBitmap8 = null;
		}
		if (myDepthTexture != null) {
			myDepthTexture.dispose();
			myDepthTexture = null;
		}
		if (myParallaxTexture != null) {
			myParallaxTexture.dispose();
			myParallaxTexture = null;
		}

	}

	/**
	 * The debug focus wins whenever it is not NaN; otherwise the manifest focus is used, or 0
	 * without ParallaxInfo. Example: manifest 0.4 and debug NaN give 0.4, while debug 0.7 gives
	 * 0.7.
	 */
	private float findFocus() {
		float defaultValue = 0;
		ParallaxInfo pi = getParallaxInfo();
		if (pi != null) {
			defaultValue = pi.getFocus();
		}
		float value = Float.isNaN(myDebugParallaxFocus) ? defaultValue : myDebugParallaxFocus;
		return value;
	}

	/**
	 * The radius unit is 5% of the photo width in vector units. Example: width 2000 and scale 2
	 * give w 1000 and 50 per unit, so a radius factor of (1, 0.5) yields (50, 25). A debug radius
	 * replaces the manifest factor. With no sprite the point is left unchanged.
	 */
	private void findLandscapeParallaxRadiusVector(Point2 point) {
		if (myPhotoSprite == null) return;
		float s = getVectorScale();
		float factor = 0.05f;
		float w = myPhotoTexture.getWidth() / s;
		float factorToPixels = factor * w;
		float rx = 0;
		float ry = 0;
		ParallaxInfo pi = getParallaxInfo();
		if (pi != null) {
			Point2 radiusFactor = pi.getRadiusFactor();
			rx = radiusFactor.getX() * factorToPixels;
			ry = radiusFactor.getY() * factorToPixels;
		}
		Point2 radius = myDebugParallaxRadius;
		if (radius != null) {
			rx = radius.getX() * factorToPixels;
			ry = radius.getY() * factorToPixels;
		}

		point.setX(rx);
		point.setY(ry);		
	}

	/**
	 * The debug quality replaces the manifest quality unless it is -1; with neither present the
	 * result is -1.
	 */
	private int findQuality() {
		int defaultValue = -1;
		ParallaxInfo pi = getParallaxInfo();
		if (pi != null) {
			defaultValue = pi.getQuality();
		}
		int value = myDebugParallaxQuality != -1 ? myDebugParallaxQuality : defaultValue;
		
		return value;
	}

	/**
	 * Only wires the callbacks; the caller must start the task or add it to a group.
	 */
	private PhotoLoadTask createPhotoLoadTask() {
		PhotoLandscapeView view = (PhotoLandscapeView)getView();
		PhotoLoadTask task = new PhotoLoadTask(view);

		task.onStartSignal.add(onPhotoLoadStart);
		task.onFinishCallback = onPhotoLoadFinish;

		return task;
	}
	
	private ParallaxInfo getParallaxInfo() {
		LandscapeViewManifest markup = getView().getInfo().getManifest();
		return markup.getParallaxInfo();
	}

	/**
	 * Releases any installed content and cancels the running task before starting a fresh load.
	 */
	private void reloadContent() {
		if (myContent != null) {
			disposeContent();
		}
		Task2 loadTask = myPhotoLoadTask;
		if (loadTask != null) {
			loadTask.cancel();
		}
		myPhotoLoadTask = createPhotoLoadTask();
		myPhotoLoadTask.start();
	}

	/**
	 * Each 16 ms tick adds 16/600 (about 0.027) to alpha, so about 38 ticks (about 600 ms) reach
	 * full opacity. At that point alpha is clamped, the timer is dropped and the sky stub is
	 * removed.
	 */
	private Listener<Event> onFadeTick = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			myContentAlpha += myFadeInTimer.getDelay() / 600.0f;
			if (myContentAlpha > 1) {
				myContentAlpha = 1;
				myFadeInTimer.stop();
				myFadeInTimer.getOnTick().remove(this);
				myFadeInTimer = null;
				if (myLandscapeStub != null) {
					myLandscapeStub.dispose();
					myLandscapeStub = null;
				}
			}
			updateLight();
		}
	};

	private Task2.FinishCallback onPhotoLoadFinish = new Task2.FinishCallback() {
		
		@Override
		public void onFinish(TaskEvent e) {
			if (myPhotoLoadTask == null) DebugLog.logSevere("myPhotoLoadTask is null, id=" + getLandscape().info.getId());
			myPhotoLoadTask.onStartSignal.remove(onPhotoLoadStart);
			myPhotoLoadTask.onFinishCallback = null;

			
			// The field is cleared before any early return, so a later attach or reload creates a
			// new task.
			PhotoLoadTask task = myPhotoLoadTask;
			myPhotoLoadTask = null;
			
			// A failed or cancelled load installs nothing.
			if (!task.isSuccess()) {
				return;
			}
			
			if (isDisposed) {
				ErrorLogger.setKey("attached", isAttached);
				ErrorLogger.setKey("cancelled", task.isCancelled());
				ErrorLogger.report(new IllegalStateException("PhotoLand is already disposed"));
				return;
			}
			
			// These resources are now owned here and are freed in disposeContent.
			myPhotoTexture = task.getTexture();
			myMaskBitmap8 = task.getMaskBitmap8();
			myDepthTexture = task.getDepthTexture();
			
			myParallaxTexture = task.getParallaxTexture();
			
			LandscapeViewInfo info = getView().getInfo();
			LandscapeViewManifest manifest = info.getManifest();
			DepthInfo depthInfo = manifest.getDepthInfo();
			PhotoSprite sprite = new PhotoSprite(getYostage().getRenderer(), stageModel, depthInfo, myPhotoTexture, myDepthTexture, myParallaxTexture);
			myPhotoSprite = sprite;
			int quality = findQuality();
			myPhotoSprite.setParallaxQuality(quality);
			float focus = findFocus();
			myPhotoSprite.setParallaxFocus(focus);
			updateLandscapeParallaxRadius();
			
			// The sprite sits inside its own container so rotation and the color transform apply
			// to the container.
			DisplayObjectContainer content = new DisplayObjectContainer();
			content.name = "land.content";
			myContent = content;
			content.addChild(sprite);
			
			// Rotation must be 0, 90, 180, 270 or 360 degrees; other multiples of 90, such as -90
			// or 450, pass the first check but reach the final throw.
			int rotation = info.getManifest().getRotation();
			if (rotation % 90 != 0) throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation);
			if (rotation == 0) {
				myRotationShift.setX(0);
				myRotationShift.setY(0);
			}
			else if (rotation == 90) {
				myRotationShift.setX(myPhotoTexture.getHeight());
				myRotationShift.setY(0);
			}
			else if (rotation == 180) {
				myRotationShift.setX(myPhotoTexture.getWidth());
				myRotationShift.setY(myPhotoTexture.getHeight());
			}
			else if (rotation == 270) {
				myRotationShift.setX(0);
				myRotationShift.setY(Math.max(myPhotoTexture.getWidth(), myPhotoTexture.getHeight()));
			}
			else if (rotation == 360) {
				myRotationShift.setX(0);
				myRotationShift.setY(0);
			}
			else {
				throw new RuntimeException("Unexpected rotation value=" + rotation);
			}
			// Converts degrees to radians: 90 becomes about 1.571.
			float rad = (float) (rotation * Math.PI / 180);
			myContent.setRotation(rad);
			
			// The size uses the unrotated texture width and height.
			setSize(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());
			
			float scale = task.scale;
			// The manifest horizon is scaled like the texture: 500 at scale 0.5 gives 250.
			int horizonLevel = (int)(manifest.getHorizonLevel() * scale);
			setSkyHorizonLevel(horizonLevel);
			
			LandscapeView view = getView();
			view.setVectorScale(scale);
			boolean haveSky = manifest.wantSky();
			view.setWantSky(haveSky);
			
			view.setReadyToTransform(true);

			LandscapePart part = PhotoLand.this;
			// If not attached, the content stays in myContent and doAttach adds it later without a
			// fade-in.
			if (!part.isAttached) return;
			
			part.getContentContainer().addChild(myContent);
			
			myLandscape.invalidate();
			getYostage().invalidate();
			
			fadeIn();
		}
	};

	/**
	 * Reports the load start to the landscape as a content-loading task.
	 */
	private Listener<Event> onPhotoLoadStart = (event) -> {
		Task2 task = ((TaskEvent)event).getTask();
		myLandscape.contentLoadTaskStart(task);
	};
	private PhotoLoadTask myPhotoLoadTask;

	@Override
	protected void doAttach() {
		super.doAttach();
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadContent();
			return;
		}

		if (myContent != null) {
			DisplayObjectContainer contentContainer = getContentContainer();
			contentContainer.addChild(myContent);
			this.updateLight();
		}
		else {
			if (myPhotoLoadTask == null) {
				myPhotoLoadTask = createPhotoLoadTask();
				myPhotoLoadTask.start();
			}
		}
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		
		TaskGroup g = new TaskGroup();
		g.setName("PhotoLand.preloadTask");
		
		PhotoLandscape landscape = (PhotoLandscape)myLandscape;
		if (!landscape.isManifestLoaded()) {
			throw new IllegalStateException("Manifest is not loaded yet");
		}
		myPhotoLoadTask = createPhotoLoadTask();
		g.add(myPhotoLoadTask);
		
		return new TimeoutTask(2000, g);
	}

	@Override
	protected void doDetach() {
		// The callbacks are removed before cancelling on detach, so the finish callback does not
		// run for the cancelled task; the task field is then cleared.
		PhotoLoadTask loadTask = myPhotoLoadTask;
		if (loadTask != null) {
			loadTask.onStartSignal.remove(onPhotoLoadStart);
			loadTask.onFinishCallback = null;
			loadTask.cancel();
			myPhotoLoadTask = null;
		}
	}

	@Override
	protected void doDispose() {
		FrameRenderer renderer = getYostage().getRenderer();
		if (renderer.onContextRestored.has(onGlContextRestored)) {
			renderer.onContextRestored.remove(onGlContextRestored);
		}
		if (myContent != null) disposeContent();
	}

	@Override
	protected void doInit() {
		super.doInit();
	}

	@Override
	protected void doReflectParallax() {
		if (myContent == null) return;
		
		LandscapeView view = getView();
		Point2 rv = view.getLandParallaxRadiusVector();
		
		boolean enabled = getYostage().isParallaxEnabled() && myIsParallaxEnabled;
		
		if (enabled) {
			float s = getVectorScale();
			Point2 pv = view.getLandParallaxVector();
			float factor = view.findParallaxFactorAtDistance(myParallaxDistance);
			
			float x = 0;
			float y = 0;
			
			// Without a parallax vector the offset is zero, but the radius is still applied.
			if (pv != null) {
				x = pv.getX() * s * factor;
				y = -pv.getY() * s * factor;
				
			} 
			
			myPhotoSprite.setParallaxOffset(x, y);
			
			x = rv.getX() * s * factor;
			y = rv.getY() * s * factor;
			myPhotoSprite.setParallaxRadius(x, y);
		}
		else {
			myPhotoSprite.setParallaxRadius(0, 0);
			myPhotoSprite.setParallaxOffset(0, 0);
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta dm) {
		// Lighting is recomputed only when the delta flags all or light.
		boolean updateLight = dm.all || dm.light;
		if (updateLight) {
			this.updateLight();
		}
	}

	@Override
	protected void doStart() {
		FrameRenderer renderer = getYostage().getRenderer();
		renderer.onContextRestored.add(onGlContextRestored);
	}

	/**
	 * At night the multiply color is forced to white so the ambient tint is not applied; alpha
	 * still carries the fade.
	 */
	private void updateLight() {
		if (myContent == null) return;
		boolean night = getView().getInfo().isNight();
		int color = stageModel.light.getAmbientLightColor();
		if(night) color = 0xffffff;

		float[] ct = myContent.requestColorTransform();
		colorTransform = ct;
		
		ColorMath cm = ColorMath.instance;
		cm.setMultiplyColor(ct, color, myContentAlpha);

		myContent.applyColorTransform();
	}

	private void updateParallaxQuality() {
		if (myPhotoSprite == null) return;
		
		int quality = findQuality();
		myPhotoSprite.setParallaxQuality(quality);
	}
	
	/**
	 * Maps a NaN focus to 0 before passing it to the sprite.
	 */
	private void updateFocus() {
		if (myPhotoSprite == null) return;
		
		float focus = findFocus();
		if (Float.isNaN(focus)) {
			focus = 0;
		}
		myPhotoSprite.setParallaxFocus(focus);
	}

	/**
	 * Uses the shared myTempPoint, stores the radius on the view and then re-applies parallax.
	 */
	private void updateLandscapeParallaxRadius() {
		Point2 point = myTempPoint;
		findLandscapeParallaxRadiusVector(point);
		
		LandscapeView view = getView();
		view.setLandParallaxRadiusVector(point.getX(), point.getY());
		this.doReflectParallax();
	}

	/**
	 * An emulation renderer skips the animation and shows the content fully opaque. Otherwise
	 * alpha starts at 0 with a 16 ms timer, and a sky stub spanning from one scaled unit above the
	 * horizon to the bottom is inserted at index 0, beneath the content.
	 */
	public void fadeIn() {
		FrameRenderer renderer = getYostage().getRenderer();
		boolean emulation = renderer.isEmulation();
		
		if (emulation) {
			if (myLandscapeStub != null) {
				myLandscapeStub.dispose();
				myLandscapeStub = null;
			}
			myContentAlpha = 1;
			this.updateLight();
		} else {
			myContentAlpha = 0;
			this.updateLight();
			myFadeInTimer = new Timer(16L);
			myFadeInTimer.getOnTick().add(onFadeTick);
			myFadeInTimer.start();
			myLandscapeStub = new LandscapeStubOfSky(getView());
			float s = getVectorScale();
			float y = getSkyHorizonLevel() - s * 1;
			myLandscapeStub.setY( y );
			myLandscapeStub.setWidth(getWidth());
			myLandscapeStub.setHeight(getHeight() - getSkyHorizonLevel());
			getContentContainer().addChildAt(myLandscapeStub, 0);
		}
	}

	public PhotoSprite getPhotoSprite() {
		return myPhotoSprite;
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	public boolean isContentInstalled() {
		return myContent != null;
	}

	public boolean haveParallaxTexture() {
		return myParallaxTexture != null;
	}

	/**
	 * Passing -1 restores the manifest quality.
	 */
	public void setDebugParallaxQuality(int value) {
		if (myDebugParallaxQuality == value) return;
		myDebugParallaxQuality = value;
		updateParallaxQuality();
	}

	/**
	 * NaN never equals itself, so setting NaN always reaches updateFocus.
	 */
	public void setDebugParallaxFocus(float value) {
		if (myDebugParallaxFocus == value) return;
		
		myDebugParallaxFocus = value;
		updateFocus();
	}

	/**
	 * Changes apply immediately through doReflectParallax.
	 */
	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled == value) return;
		
		myIsParallaxEnabled = value;
		doReflectParallax();
		
	}

	/**
	 * value can be null
	 * @param debugParallaxRadius
	 */
	public void setDebugParallaxRadius(Point2 debugParallaxRadius) {
		// Values are copied into a Point2 owned here, so later changes to the caller's point have
		// no effect; null restores the manifest radius.
		if (debugParallaxRadius == null) {
			myDebugParallaxRadius = null;
		}
		else {
			if (myDebugParallaxRadius == null) {
				myDebugParallaxRadius = new Point2();
			}
			myDebugParallaxRadius.setX(debugParallaxRadius.getX());
			myDebugParallaxRadius.setY(debugParallaxRadius.getY());
		}
		
		updateLandscapeParallaxRadius();
	}

	@Override
	public void setScale(float value) {
		super.setScale(value);
		
	}

}

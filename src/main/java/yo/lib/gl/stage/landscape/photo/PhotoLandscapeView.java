/*
 * Builds a photo landscape view from a sky part, a photo land part and balloons inside the land.
 * It runs its own parallax animation from the stage ticker. The animation is switched on or off by
 * model changes, the manifest's parallax info and debug settings, and its speed sets how fast a
 * rotation vector turns. Static helpers map a landscape URI to server download URLs and a local
 * directory. Land hit-testing reads the photo's mask bitmap.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import java.io.File;

import app.core.DebugLog;
import app.core.Range;
import app.download.FileDownloadTask;
import app.events.Signal;
import app.events.ValueEvent;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscapeView extends LandscapeView {
    /**
     * Revolutions per second, chosen in updateParallaxAnimation and used by tick.
     */
    private float myParallaxSpeedRps;
	/**
	 * The landscape's id (its URI string), used as the base for per-file download tasks.
	 */
	private String myLandscapeUrl;
    /**
     * Re-evaluates the animation only when the model delta flags a change for photo-landscape
     * animation.
     */
    private Listener<Event> onStageModelChange = event -> {

        YoStageModelDelta d = (YoStageModelDelta) ((ValueEvent) event).value;
        if (d.animatePhotoLandscapes) {
            updateParallaxAnimation();
        }
    };

    public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, info);
        // Parallax starts with a zero radius vector and the view not ready to transform; the view
        // drives its own parallax animation.
        setLandParallaxRadiusVector(0, 0);
        setReadyToTransform(false);

        setOwnParallaxAnimation(true);
        setParallaxFocalLength(1);
        setParallaxDistanceToLand(1000);

		// Sky and land share parallax distance 1000, equal to the distance to land set above.
		ClassicSkyPart sky = new ClassicSkyPart("sky");
        sky.setParallaxDistance(1000);
        addSkyPart(sky);

        PhotoLand land = new PhotoLand("land");
        land.setParallaxDistance(1000);
        addLandPart(land);


        // Balloons live inside the land part, with a z range of 300 to 800.
        BalloonsPart balloons = new BalloonsPart("balloons", "#first");
        balloons.zRange = new Range(300, 800);
        land.add(balloons);

		myLandscapeUrl = landscape.info.getId();
    }

    public static String createFileDownloadUri(String landscapeUri, String fileName) {
        // The short id is the URI's second path segment, resolved to a photo file URL on the
        // landscape server.
        String shortId = PhotoLandscape.parseShortId(landscapeUri);
        String uri = LandscapeServer.resolvePhotoFileUrl(shortId, fileName);
        return uri;
    }

	public static File getLandscapeDirForRemoteLandscape(String landscapeUri) {
		String shortId = PhotoLandscape.parseShortId(landscapeUri);
		// The local directory is landscape/<shortId>, the same path PhotoLandscape removes when a
		// redownload is pending.
		File landscapeDir = LandscapeServer.resolveFile("landscape/" + shortId);
		return landscapeDir;
	}

    public static FileDownloadTask createFileDownloadTask(String landscapeUri, String fileName) {
        String uri = createFileDownloadUri(landscapeUri, fileName);
        File landscapeDir = getLandscapeDirForRemoteLandscape(landscapeUri);
        FileDownloadTask task = new FileDownloadTask(uri, landscapeDir);
        return task;
    }

	/**
	 * Prefixes the file name with this view's id, e.g. id v1 and photo.jpg give v1_photo.jpg; a
	 * null id leaves the name as is. The landscape URI comes from the landscape's info, not the
	 * view's.
	 */
	public FileDownloadTask createFileDownloadTask(String fileName) {
		String id = getInfo().getId();
		if (id != null) {
			fileName = id + "_" + fileName;
		}
		return createFileDownloadTask(myLandscapeUrl, fileName);
	}

    @Override
    protected void doAttach() {
        DisplayObject me = dob;

        me.name = name;

        // Listens to model changes while attached and applies the current animation state at once.
        getYostage().getModel().onChange.add(onStageModelChange);
        updateParallaxAnimation();

		PhotoLandscape landscape = (PhotoLandscape) getLandscape();
		if (landscape == null) {
			ErrorLogger.setContextValue("parent", "" + parent);
			// A missing landscape is fatal, while a disposed one is only logged.
			throw new IllegalStateException("landscape is null");
		}
		if (landscape.isDisposed()) {
			DebugLog.logSevere("landscape is already disposed");
		}
    }

    @Override
    protected void doDetach() {
        YoStage stage = getYostage();
        // Both listeners come off on detach, so no tick keeps rotating a detached view.
        stage.getModel().onChange.removeListener(onStageModelChange);
        if (stage.getModel().ticker.onTick.hasListener(tick)) {
            stage.getModel().ticker.onTick.removeListener(tick);
        }
    }
    
    private void updateParallaxAnimation() {

        YoStage stage = getYostage();
		Landscape ls = getLandscape();
        ParallaxInfo pi = ls.info.getManifest().getDefaultView().getParallaxInfo();

		// Animates only if the view owns its animation, the model wants photo landscapes animated
		// and the stage allows parallax. It also needs either manifest parallax info, or debug
		// animation switched on with a parallax texture present.
		boolean b = isOwnParallaxAnimation() && stage.getModel().toAnimatePhotoLanscapes() && stage.isParallaxEnabled() && (pi != null || (myIsDebugParallaxAnimation && getPhotoLand().haveParallaxTexture()));
        Signal tickSignal = stage.getModel().ticker.onTick;

		getPhotoLand().setParallaxEnabled(b);

        if (b) {
            // Speed priority: a debug speed when not NaN, else the manifest's speed, else the
            // default SPEED_RPS.
            myParallaxSpeedRps = ParallaxInfo.SPEED_RPS;
            if (pi != null) myParallaxSpeedRps = pi.getSpeedRps();
            if (!Float.isNaN(myDebugParallaxSpeedRps)) myParallaxSpeedRps = myDebugParallaxSpeedRps;
            // The hasListener guard keeps the tick from being added twice.
            if (!tickSignal.hasListener(tick)) tickSignal.add(tick);
        }
        else {
            if (tickSignal.hasListener(tick)) {
                tickSignal.removeListener(tick);
                // Rotation resets to 0,0 only when a running animation is switched off.
                setParallaxRotation(0, 0);
            }
        }
    }
    
    private Listener<Event> tick = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            long dt = getYostage().getModel().ticker.deltaMs;
            // Steps under 40 ms are raised to 40. E.g. at 0.1 rps, a 16 ms frame counts as 40 ms:
            // 0.04 * 360 * 0.1 = 1.44 degrees.
            if (dt < 40) dt = 40;
            float da = dt / 1000.0f * 360 * myParallaxSpeedRps;
            myParallaxRotationAngle += da;
            // The accumulated angle in degrees becomes the unit vector (cos, sin) passed as the
            // parallax rotation.
            double t = myParallaxRotationAngle * Math.PI / 180.0;
            float x = (float) Math.cos(t);
            float y = (float) Math.sin(t);
            setParallaxRotation(x, y);
        }
    };
    
    /**
     * Accumulates without wrapping; only its cosine and sine are used.
     */
    private float myParallaxRotationAngle = 0.0f;

    private boolean myIsDebugParallaxAnimation = false;
    /**
     * NaN means no debug override of the speed.
     */
    private float myDebugParallaxSpeedRps = Float.NaN;


    public PhotoLand getPhotoLand() {
        return (PhotoLand)land;
    }

    public void setDebugParallaxAnimation(boolean isOn) {
        if (myIsDebugParallaxAnimation == isOn) return;
        myIsDebugParallaxAnimation = isOn;
        updateParallaxAnimation();
    }

    public void setDebugParallaxSpeed(float v) {
        if (myDebugParallaxSpeedRps == v) return;
        myDebugParallaxSpeedRps = v;
        updateParallaxAnimation();
    }

    /**
     * Maps the stage point into the photo sprite's local pixels and returns 1 minus the mask's
     * alpha there: alpha 0 gives 1 and alpha 255 gives 0. Returns 0 if there is no mask or no
     * sprite.
     */
    @Override
    protected float doGetLandPointAlpha(float x, float y) {
        PhotoLand land = (PhotoLand)this.land;
        DisplayObject sprite = land.getPhotoSprite();
        Bitmap bitmap8 = land.getMaskBitmap8();
        if (bitmap8 == null) return 0;
        if (sprite == null) return 0;

        myTempPoint.setXY(x, y);
        sprite.globalToLocal(myTempPoint, myTempPoint);
        int x2 = (int)myTempPoint.getX();
        int y2 = (int)myTempPoint.getY();

        // Outside the bitmap the pixel stays -1, whose alpha byte is 0xff, so the result is 0.
        int pixel = -1;
        if (y2 >= 0 && y2 < bitmap8.getHeight() && x2 >=0 && x2 < bitmap8.getWidth()) pixel = bitmap8.getPixel(x2, y2);
        int alpha = (pixel >> 24) & 0xff;
        return 1 - alpha / 255.0f;
    }
}

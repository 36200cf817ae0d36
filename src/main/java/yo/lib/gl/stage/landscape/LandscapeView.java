/*
 * Lays out a landscape's land part and classic sky part inside the viewport, and reports the
 * resulting content size through onResize. doLayout chooses a transform (scale plus pan), using
 * the per-orientation default from layoutDefaultTransform, a user transform, or an x pan ratio. It
 * anchors the land horizontally at the center and vertically at the bottom, then sizes the sky
 * down to the land's horizon. Gestures (shiftPan, setZoom, assignTransform) and animateTransform
 * edit a user transform copied lazily from defaultTransform, clamp it with fitPan and reapply it
 * through doReflectTransform. Because that copy needs defaultTransform, these calls throw until a
 * layout with known land size has run. A rotation-driven parallax vector is projected per depth
 * and pushed down the part tree, and sun shine-through is estimated by sampling points against the
 * sky line.
 */
package yo.lib.gl.stage.landscape;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

import app.core.DisplayInfo;
import app.events.Signal;
import app.render.Vector2;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.model.SkyModel;

public class LandscapeView extends LandscapePart {
    /**
     * 0 means not yet determined, 1 portrait, 2 landscape; doAfterAttach resets it to 0 so the
     * next layout treats the orientation as changed.
     */
    private int myOrientation;
    /**
     * Rebuilt by layoutDefaultTransform on every layout that has a known land size; it is the base
     * that requestUserTransform copies.
     */
    public LandscapeTransform defaultTransform;
    private boolean myWantSky = true;
    public LandPart land;
    private SkyLine skyLine;
    public ClassicSkyPart skyPart;
    private final LandscapeViewInfo info;
    public Signal<Event> onResize;
    public Signal<Event> onParallaxChange;
    private float myWidth = Float.NaN;
    private float myHeight = Float.NaN;
    private SunGlowBoxPart mySunGlowPart;
    /**
     * Multiplier applied to the parallax radius, manifest pivots, undisclosed size and horizon
     * level before they are used in land coordinates.
     */
    private float vectorScale = 1.3333334F;
    private float pixelsPerMeter = 1;
    /**
     * Parallax amplitude before vectorScale; also reserved as a margin on each side of the land by
     * setZoom, computeXPanRadius, layoutDefaultTransform and fitPan.
     */
    private final Point2 landParallaxRadiusVector = new Point2(40, 10);
    private Point2 landParallaxVector;
    private final LandscapeTransform myStartAnimationTransform = new LandscapeTransform();
    private final LandscapeTransform myEndAnimationTransform = new LandscapeTransform();
    /**
     * Linear progress from 0 to 1 of the running animation; myTransformAnimationSpeed is the
     * progress added per millisecond, so the default 0.001 gives a one-second animation.
     */
    private float myTransformAnimationPhase;
    private final TimeInterpolator myTransformInterpolator = new AccelerateDecelerateInterpolator();
    private float myTransformAnimationSpeed = 0.001F;
    private boolean myIsTransformAnimating;
    /**
     * Null while the default transform is in effect; once created, getTransform prefers it over
     * defaultTransform.
     */
    private LandscapeTransform myUserTransform;
    private boolean isReadyToTransform = true;
    /**
     * NaN disables the ratio; otherwise a ratio of 0 pans to the right limit, 0.5 centers and 1
     * pans to the left limit.
     */
    private float myXPanRatio = Float.NaN;
    private boolean myOwnParallaxAnimation;
    /**
     * These two values define the depth scaling in findParallaxFactorAtDistance; changing them
     * does not re-reflect parallax by itself.
     */
    private float myParallaxFocalLength = 1;
    private float myParallaxDistanceToLand = 500;
    /**
     * Shared result buffer returned by projectShiftAtDistance; each call overwrites it.
     */
    private final Point2 myParallaxProjectResult = new Point2();
    protected Point2 myTempPoint = new Point2();
    /**
     * Registered on the stage ticker only while an animation runs, and interpolates scale and pan
     * from the start snapshot to the end snapshot; with speed 0.001 and 16 ms ticks, progress
     * grows 0.016 per tick, so about 63 ticks.
     */
    private final Listener<Event> onStageTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The listener can still fire after disposal if the animation was not finished, so it
            // does nothing then.
            if (isDisposed) {
                return;
            }
            long deltaMs = getStageModel().ticker.deltaMs;
            float progress = myTransformAnimationPhase + deltaMs * myTransformAnimationSpeed;
            if (progress > 1) {
                // Finishing unsubscribes the listener, but this tick still writes the final
                // interpolated values below, so the animation lands exactly on its end transform.
                progress = 1;
                finishTransformAnimation();
            }
            myTransformAnimationPhase = progress;
            // The ease-in-out curve maps linear progress to the eased blend factor used for scale
            // and both pan axes.
            float phase2 = myTransformInterpolator.getInterpolation(progress);
            LandscapeTransform t = requestUserTransform();
            t.scale = myStartAnimationTransform.scale + (myEndAnimationTransform.scale - myStartAnimationTransform.scale) * phase2;
            t.pan.setX(myStartAnimationTransform.pan.getX() + (myEndAnimationTransform.pan.getX() - myStartAnimationTransform.pan.getX()) * phase2);
            t.pan.setY(myStartAnimationTransform.pan.getY() + (myEndAnimationTransform.pan.getY() - myStartAnimationTransform.pan.getY()) * phase2);
            doReflectTransform();
        }
    };

    public LandscapeView(Landscape landscape) {
        // Uses the landscape's default view description.
        this(landscape, landscape.info.getDefaultView());
    }

    public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, null, null);
        this.info = info;
        onResize = new Signal<>();
        onParallaxChange = new Signal<>();
    }

    public final LandscapeViewInfo getInfo() {
        return this.info;
    }

    public final float getWidth() {
        return this.myWidth;
    }

    /**
     * Routes through setSize so onResize fires only on a real change.
     */
    public final void setWidth(float value) {
        setSize(value, this.myHeight);
    }

    public final float getHeight() {
        return this.myHeight;
    }

    public final void setHeight(float value) {
        setSize(this.myWidth, value);
    }

    @Override
    public float getVectorScale() {
        return this.vectorScale;
    }

    public void setVectorScale(float value) {
        this.vectorScale = value;
    }

    public final Point2 getLandParallaxRadiusVector() {
        return landParallaxRadiusVector;
    }

    public final void setLandParallaxRadiusVector(float x, float y) {
        // Early return avoids invalidating the landscape when the radius is unchanged.
        if (landParallaxRadiusVector.getX() == x && landParallaxRadiusVector.getY() == y) return;
        landParallaxRadiusVector.setX(x);
        landParallaxRadiusVector.setY(y);
        getMyLandscape().invalidate();
    }

    public final Point2 getLandParallaxVector() {
        return this.landParallaxVector;
    }

    /**
     * Math.sin takes radians, so rotationX of π/2 gives vectorX equal to the full radius x (40 by
     * default). The vector is allocated on the first call, which always reflects; later calls
     * reflect only when a component changes.
     */
    public final void setParallaxRotation(float rotationX, float rotationY) {
        float vectorX = (float) (Math.sin(rotationX) * landParallaxRadiusVector.getX());
        float vectorY = (float) (Math.sin(rotationY) * landParallaxRadiusVector.getY());
        Point2 vector = this.landParallaxVector;
        if (vector == null) {
            vector = new Point2(0, 0);
            this.landParallaxVector = vector;
        } else if (vector.getX() == vectorX && vector.getY() == vectorY) {
            return;
        }
        vector.setX(vectorX);
        vector.setY(vectorY);
        deepReflectParallax(this);
    }

    protected final float getMyWidth() {
        return this.myWidth;
    }

    protected final void setMyWidth(float f) {
        this.myWidth = f;
    }

    protected final float getMyHeight() {
        return this.myHeight;
    }

    protected final void setMyHeight(float f) {
        this.myHeight = f;
    }

    public final boolean wantSky() {
        return myWantSky;
    }

    /**
     * The sky flag changes how layout scales and sizes the view, so the landscape is invalidated.
     */
    public final void setWantSky(boolean value) {
        if (myWantSky == value) return;
        myWantSky = value;
        getMyLandscape().invalidate();
    }

    public final SkyLine getSkyLine() {
        return this.skyLine;
    }

    public final void setSkyLine(SkyLine value) {
        this.skyLine = value;
    }

    public final void addLandPart(LandPart landPart) {
        this.land = landPart;
        add(landPart);
    }

    public final void addSkyPart(ClassicSkyPart skyPart) {
        this.skyPart = skyPart;
        add(skyPart);
    }

    /**
     * doLayout and doLayoutSky depend on this, and a missing sky part, sky view or model ends in a
     * NullPointerException from throw null.
     */
    public final SkyModel getSkyModel() {
        ClassicSkyPart classicSkyPart = this.skyPart;
        if (classicSkyPart != null) {
            Sky skyView = classicSkyPart.getSkyView();
            if (skyView != null) {
                SkyModel model = skyView.getModel();
                if (model != null) {
                    return model;
                }
            }
        }
        throw null;
    }

    public final void setParallaxDistanceToLand(float value) {
        if (this.myParallaxDistanceToLand == value) {
            return;
        }
        this.myParallaxDistanceToLand = value;
    }

    public final void setParallaxFocalLength(float value) {
        if (this.myParallaxFocalLength == value) {
            return;
        }
        this.myParallaxFocalLength = value;
    }

    public final void setOwnParallaxAnimation(boolean value) {
        if (this.myOwnParallaxAnimation == value) {
            return;
        }
        this.myOwnParallaxAnimation = value;
    }

    public final boolean isOwnParallaxAnimation() {
        return this.myOwnParallaxAnimation;
    }

    /**
     * A NaN distance means no depth and yields factor 1. Otherwise factor = (distanceToLand +
     * focal) / (distance + focal); with the defaults, distance 500 gives 1 and distance 1001 gives
     * 501 / 1002 = 0.5.
     */
    public final float findParallaxFactorAtDistance(float distance) {
        float factor;
        if (Float.isNaN(distance)) {
            factor = 1;
        } else {
            float ffl = this.myParallaxDistanceToLand + this.myParallaxFocalLength;
            factor = ffl / (distance + this.myParallaxFocalLength);
        }
        return factor;
    }

    /**
     * Returns a shift opposite to the parallax vector. For vector (20, 5), vectorScale 1.3333 and
     * factor 1, the result is about (-26.7, -6.7). The result stays zero when parallax is
     * disabled, the distance is NaN or no rotation was set yet. Callers must copy it before
     * calling again.
     */
    public final Point2 projectShiftAtDistance(float distance) {
        Point2 result = this.myParallaxProjectResult;
        result.setX(0);
        result.setY(0);
        float f = findParallaxFactorAtDistance(distance);
        if (getYostage().isParallaxEnabled() && !Float.isNaN(distance)) {
            Point2 point2 = this.landParallaxVector;
            if (point2 == null) {
                return result;
            }
            result.setX(result.getX() - point2.getX() * getVectorScale() * f);
            result.setY(result.getY() - point2.getY() * getVectorScale() * f);
        }
        return result;
    }

    @Override
    public void reflectParallax() {
        super.reflectParallax();
        // Listeners are notified after the base class has applied the new offset.
        this.onParallaxChange.dispatch(null);
    }

    @Override
    public YoStage getYostage() {
        return getLandscape().getYostage();
    }

    /**
     * Applies at once only if a default transform exists; otherwise doLayout reads the stored
     * ratio on its next pass.
     */
    public final void setXPanRatio(float value) {
        this.myXPanRatio = value;
        if (!Float.isNaN(this.myXPanRatio) && this.defaultTransform != null) {
            reflectXPanRatio();
        }
    }

    public final void shiftPan(float x, float y) {
        // Cancelling snaps the user transform to the animation's end, so the delta is added to
        // that target rather than to an intermediate frame.
        if (this.myIsTransformAnimating) {
            cancelTransformAnimation();
        }
        LandscapeTransform t = requestUserTransform();
        Point2 point2 = t.pan;
        point2.setX(point2.getX() + x);
        Point2 point22 = t.pan;
        point22.setY(point22.getY() + y);
        fitPan(t);
        doReflectTransform();
    }

    @Override
    protected void doAfterAttach() {
        // The sun glow part is created once and kept across re-attachments.
        if (this.mySunGlowPart == null) {
            SunGlowBoxPart sunGlowBoxPart = new SunGlowBoxPart();
            add(sunGlowBoxPart);
            this.mySunGlowPart = sunGlowBoxPart;
        }
        // Forces the next layout to see an orientation change, which discards the user transform
        // and reloads any shared orientation transform.
        this.myOrientation = 0;
        layout();
    }

    public final boolean isReadyToTransform() {
        return this.isReadyToTransform;
    }

    public final void setReadyToTransform(boolean value) {
        this.isReadyToTransform = value;
    }

    @Override
    protected void doAttachDob() {
        // A single container serves as content container, created dob and dob, so children attach
        // to it and it is inserted into the parent's content container when both exist.
        DisplayObjectContainer doc = new DisplayObjectContainer();
        doc.name = "landscape.view";
        this.myContentContainer = doc;
        this.myCreatedDob = doc;
        this.dob = doc;
        LandscapePart parent = this.parent;
        if (parent != null) {
            DisplayObjectContainer contentContainer = parent.getContentContainer();
            if (contentContainer != null) {
                contentContainer.addChild(doc);
            }
        }
    }

    @Override
    protected void doDetach() {
        // Cancelling removes the tick listener, so a detached view is no longer animated.
        if (this.myIsTransformAnimating) {
            cancelTransformAnimation();
        }
        DisplayObjectContainer doc = this.myContentContainer;
        if (doc != null) {
            LandscapePart parent = this.parent;
            if (parent != null) {
                DisplayObjectContainer contentContainer = parent.getContentContainer();
                if (contentContainer != null) {
                    contentContainer.removeChild(doc);
                }
            }
            this.myContentContainer = null;
        }
        this.dob = null;
    }

    public final float getSunShineThroughLevel(float x, float y, float radius) {
        return doGetSunShineThroughLevel(x, y, radius);
    }

    public final float getPixelsPerMeter() {
        return this.pixelsPerMeter;
    }

    public final void setPixelsPerMeter(float value) {
        this.pixelsPerMeter = value;
    }

    /**
     * Can be null before the first layout, while neither transform exists.
     */
    public final LandscapeTransform getTransform() {
        LandscapeTransform landscapeTransform = this.myUserTransform;
        return landscapeTransform == null ? this.defaultTransform : landscapeTransform;
    }

    public final float getZoom() {
        LandscapeTransform transform = getTransform();
        if (transform != null) {
            return transform.scale;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * The scale is clamped between the scale at which the land, less a parallax margin on both
     * sides, just fills the viewport width and four times that. For a 1080 viewport, a land 2000
     * wide, radius x 40 and vectorScale 1.3333, min = 1080 / 1893.3 ≈ 0.57 and max ≈ 2.28. The pan
     * is then corrected so the focus point stays put: x relative to the viewport center, y
     * relative to the bottom edge where the land is anchored.
     */
    public final void setZoom(float scale, float focusX, float focusY) {
        if (this.myIsTransformAnimating) {
            cancelTransformAnimation();
        }
        LandscapeTransform t = requestUserTransform();
        LandPart l = this.land;
        if (l != null) {
            float min = getMyLandscape().getViewportWidth() / (l.getWidth() - this.landParallaxRadiusVector.getX() * getVectorScale() * 2);
            float max = min * 4;
            if (scale < min) {
                scale = min;
            }
            if (scale > max) {
                scale = max;
            }
            float scaleRatio = scale / t.scale;
            t.scale = scale;
            Point2 point2 = t.pan;
            // Example: scaleRatio 2, focusX 100 right of center and pan x 0 give pan x = -(2 - 1)
            // * 100 = -100.
            point2.setX(point2.getX() - (scaleRatio - 1) * (focusX - (getMyLandscape().getViewportWidth() / 2.0F) - t.pan.getX()));
            Point2 point22 = t.pan;
            point22.setY(point22.getY() - (scaleRatio - 1) * (focusY - getMyLandscape().getViewportHeight() - t.pan.getY()));
            fitPan(t);
            doReflectTransform();
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Lazily copies defaultTransform so gestures never modify the default, and throws if layout
     * has not created one yet.
     */
    private final LandscapeTransform requestUserTransform() {
        LandscapeTransform t = this.myUserTransform;
        if (t == null) {
            LandscapeTransform landscapeTransform = this.defaultTransform;
            if (landscapeTransform != null) {
                t = new LandscapeTransform(landscapeTransform);
                this.myUserTransform = t;
            } else {
                throw new IllegalStateException("myDefaultTransform is null".toString());
            }
        }
        return t;
    }

    /**
     * Cancels any animation, sets an absolute pan, clamps it and repositions the land and sky.
     */
    private final void setPan(float x, float y) {
        if (this.myIsTransformAnimating) {
            cancelTransformAnimation();
        }
        LandscapeTransform t = requestUserTransform();
        t.pan.setX(x);
        t.pan.setY(y);
        fitPan(t);
        doReflectTransform();
    }

    public final void setSize(float width, float height) {
        // Setting the same size does not fire onResize.
        if (MathUtils.isEqual(this.myWidth, width) && MathUtils.isEqual(this.myHeight, height)) {
            return;
        }
        this.myWidth = width;
        this.myHeight = height;
        this.onResize.dispatch(null);
    }


    /**
     * Does nothing until content is visible, a host exists and both viewport sizes are known (-1
     * means unknown). It then sets the sky scale from screen density, for example 480 dpi gives
     * 480 / 160 * 0.8 = 2.4.
     */
    @Override
    protected void doLayout() {
        Landscape landscape = getMyLandscape();
        int viewportWidth = landscape.getViewportWidth();
        int viewportHeight = landscape.getViewportHeight();
        boolean ok = landscape.isContentVisible() && landscape.getHost() != null && viewportWidth != -1 && viewportHeight != -1;
        if (!ok) {
            return;
        }
        SkyModel skyModel = getSkyModel();
        skyModel.setScale(DisplayInfo.originalDpi / 160.0f * 0.8f);
        LandPart landPart = this.land;
        if (landPart != null) {
            int landWidth = landPart.getWidth();
            int landHeight = landPart.getHeight();
            YoStageModel stageModel = getStageModel();
            // 1 - portrait, 2 - landscape
            int orientation = viewportWidth < viewportHeight ? 1 : 2;
            // On an orientation change the user transform is dropped and, unless appRole is 4,
            // replaced by a copy of the transform stored for that orientation in the landscape
            // info.
            if (this.myOrientation != orientation) {
                if (this.myIsTransformAnimating) {
                    cancelTransformAnimation();
                }
                this.myUserTransform = null;
                if (stageModel.appRole != 4) {
                    LandscapeTransform sharedTransform = getInfo().getLandscapeInfo().getOrientationInfo(orientation).transform;
                    if (sharedTransform != null) {
                        this.myUserTransform = new LandscapeTransform(sharedTransform);
                    }

                }
                this.myOrientation = orientation;
            }
            // With an unknown land size only the sky is laid out, and the view size falls back to
            // the viewport size.
            if (landWidth == -1 || landHeight == -1) {
                if (wantSky()) {
                    doLayoutSky();
                }
            } else {
                LandscapeTransform t2 = layoutDefaultTransform(orientation);
                LandscapeTransform userTransform = this.myUserTransform;
                if (userTransform != null) {
                    t2 = userTransform;
                }
                float scale = t2.scale;
                int horizonLevelUnscaled = landPart.getSkyHorizonLevel();
                float landW = (float) landWidth * scale;
                int landIntW = (int) landW;
                float landH = (float) landHeight * scale;
                int landIntH = (int) landH;
                if (!Float.isNaN(this.myXPanRatio)) {
                    LandscapeTransform t3 = requestUserTransform();
                    float w = computeXPanRadius(scale);
                    // pan x = 2w(0.5 - ratio); with radius w 200, ratio 0.25 gives 100 and ratio 1
                    // gives -200, before fitPan clamps it.
                    t3.pan.setX(2 * (w * (0.5F - this.myXPanRatio)));
                    fitPan(t3);
                    t2 = t3;
                }
                float xPan = t2.pan.getX();
                float yPan = t2.pan.getY();
                landPart.setScale(scale);
                // The land is centered horizontally and aligned to the viewport bottom, then
                // offset by the pan.
                landPart.setX((int) ((((float) viewportWidth) / 2.0f) - (landW / 2.0f) + xPan));
                landPart.setY((int) ((float) viewportHeight - landH + yPan));
                if (wantSky()) {
                    doLayoutSky();
                    // View height is the scaled land below its horizon plus the sky's pixel
                    // height. For example, land height 1200 at scale 1 with horizon 400 gives 800,
                    // and a sky 500 high at scale 2 adds 1000, for 1800 in total.
                    viewportHeight = (int) (landH - (int) (horizonLevelUnscaled * scale) + skyModel.getHeight() * skyModel.getScale());
                } else {
                    viewportHeight = landIntH;
                }
                landPart.setFullHeight(viewportHeight);
                viewportWidth = landIntW;
            }
            if (!MathUtils.isEqual(this.myWidth, viewportWidth) || !MathUtils.isEqual(this.myHeight, viewportHeight)) {
                setSize((float) viewportWidth, (float) viewportHeight);
            }
            // Runs after positioning so every part's parallax offset uses the new land scale.
            deepReflectParallax(this);
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    @Override
    protected void doReflectParallax() {
        LandPart landPart = getMyLandscape().getLand();
        if (landPart == null) {
            return;
        }
        // The shift is projected at this view's parallax depth and multiplied by the land scale
        // before being applied as the dob position.
        float distanceToLand = requestDobParallaxDistance();
        float scale = getMyLandscape().getLand().getScale();
        Point2 point2 = projectShiftAtDistance(distanceToLand);
        point2.setX(point2.getX() * scale);
        point2.setY(point2.getY() * scale);
        DisplayObject displayObject = this.dob;
        if (displayObject != null) {
            displayObject.setX(point2.getX());
            displayObject.setY(point2.getY());
            return;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * A lighter counterpart of doLayout for transform changes: it repositions the land and sky
     * with the same formulas but does not resize the view or reflect parallax. It returns early
     * while the land size is unknown.
     */
    protected void doReflectTransform() {
        LandscapeTransform t = getTransform();
        if (t != null) {
            LandPart lp = this.land;
            if (lp != null) {
                float lw = lp.getWidth();
                float lh = lp.getHeight();
                if (lw == -1 || lh == -1) {
                    return;
                }
                lp.setScale(t.scale);
                lp.setX((int) ((((float) getMyLandscape().getViewportWidth()) / 2.0f) - ((lw * t.scale) / 2) + t.pan.getX()));
                lp.setY((int) (((float) getMyLandscape().getViewportHeight()) - (lh * t.scale) + t.pan.getY()));
                if (wantSky()) {
                    doLayoutSky();
                    return;
                }
                return;
            }
            throw new IllegalStateException("Required value was null.".toString());
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Sizes the sky so it reaches from the top down to the land's horizon in viewport pixels. With
     * parallax enabled, the bottom is pushed down by the vertical parallax amplitude so no gap
     * opens when the land shifts, and photo landscapes also move the sky top up by that amount.
     * For land y -200, horizon 600, scale 1.5 and radius y 10 at vectorScale 1.3333, the bottom is
     * -200 + 900 + 20 = 720.
     */
    protected void doLayoutSky() {
        int viewportWidth = getMyLandscape().getViewportWidth();
        int viewportHeight = getMyLandscape().getViewportHeight();
        SkyModel model = getSkyModel();
        LandPart landPart = this.land;
        if (landPart != null) {
            float viewW = (float) viewportWidth;
            float skyBottom = viewportHeight;
            int skyLocationY = 0;
            if (landPart.getWidth() == -1 || landPart.getHeight() == -1) {
                skyLocationY = 0;
            } else {
                float landScale = landPart.getScale();
                float skyHorizontViewportY = landPart.getSkyHorizonLevel() * landScale;
                skyBottom = (int) (landPart.getY() + skyHorizontViewportY);
                float dy = landParallaxRadiusVector.getY() * getVectorScale() * landScale;
                if (getYostage().isParallaxEnabled()) {
                    if (getMyLandscape() instanceof PhotoLandscape) {
                        skyLocationY = skyLocationY - ((int) dy);
                    }
                    skyBottom = skyBottom + dy;
                }
            }
            // A horizon at or above the viewport top leaves the sky model untouched.
            if (skyBottom <= 0) {
                return;
            }
            float skyScale = model.getScale();
            // Pixel sizes are divided by the sky scale to get model units; with sky scale 2, 1080
            // by 720 pixels becomes 540 by 360.
            model.setSize(viewW / skyScale, skyBottom / skyScale);
            float side = Math.min(viewportWidth, viewportHeight);
            model.setSunAzimuthWidth(side / skyScale);
            model.setLocation(0, skyLocationY);
            model.apply();
            return;
        }

        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Callers check the ratio for NaN first; the throw guards direct misuse.
     */
    private final void reflectXPanRatio() {
        if (!Float.isNaN(this.myXPanRatio)) {
            float w = computeXPanRadius(requestUserTransform().scale);
            setPan((2 * w) * (0.5F - this.myXPanRatio), 0.0F);
            return;
        }
        throw new IllegalStateException("myXPanRatio is NaN".toString());
    }

    /**
     * Maximum absolute horizontal pan: half of the scaled land width beyond the viewport, less the
     * scaled parallax margin when parallax is on, never below 0. A land 2000 wide at scale 1 in a
     * 1080 viewport gives 460, or 460 - 53.3 ≈ 406.7 with parallax. An unknown land width returns
     * the viewport width.
     */
    private final float computeXPanRadius(float scale) {
        float w;
        int viewportW = getMyLandscape().getViewportWidth();
        LandPart lp = this.land;
        if (lp != null) {
            if (lp.getWidth() == -1) {
                return (float) viewportW;
            }
            float lw = lp.getWidth() != -1 ? ((float) lp.getWidth()) * scale : (float) viewportW;
            float w2 = (lw - ((float) viewportW)) / 2;
            if (getYostage().isParallaxEnabled()) {
                w = Math.max(0.0F, w2 - (this.landParallaxRadiusVector.getX() * getVectorScale()) * scale);
            } else {
                w = Math.max(0.0F, w2);
            }
            return w;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Without sky the land covers the viewport, scale = max(vw / lw, vh / lh) with zero pan; a
     * 1080×1920 viewport and a 2000×1500 land give max(0.54, 1.28) = 1.28. With sky the scale fits
     * the stage width to the land less its parallax margins. The pan centers the manifest pivot,
     * and a missing manifest or stage throws.
     */
    private final LandscapeTransform layoutDefaultTransform(int orientation) {
        LandPart landPart = this.land;
        if (landPart != null) {
            int landWidth = landPart.getWidth();
            int landHeight = landPart.getHeight();
            if (!(landWidth != -1 && landHeight != -1)) {
                throw new IllegalStateException("landWidth or landHeight is -1".toString());
            }
            if (this.defaultTransform == null) {
                this.defaultTransform = new LandscapeTransform();
            }
            LandscapeTransform t = this.defaultTransform;
            if (t != null) {
                if (!wantSky()) {
                    float scaleX = ((float) getMyLandscape().getViewportWidth()) / ((float) landWidth);
                    float scaleY = ((float) getMyLandscape().getViewportHeight()) / ((float) landHeight);
                    t.scale = Math.max(scaleX, scaleY);
                    t.pan.setX(0);
                    t.pan.setY(0);
                } else {
                    float vectorScale = getVectorScale();
                    LandscapeInfo landscapeInfo = getInfo().getLandscapeInfo();
                    LandscapeManifest landscapeManifest = landscapeInfo.getManifest();
                    if (landscapeManifest != null) {
                        LandscapeManifest.OrientationInfo orientationInfo = landscapeManifest.getOrientationInfo(orientation);
                        Stage stageOrNull = getMyLandscape().getStage();
                        if (stageOrNull != null) {
                            t.scale = stageOrNull.getWidth() / landWidth;
                            if (getYostage().isParallaxEnabled()) {
                                t.scale = stageOrNull.getWidth() / (landWidth - (((float) 2) * (this.landParallaxRadiusVector.getX() * vectorScale)));
                            }
                            // When the manifest defines an undisclosed size and content loaded
                            // without error, the scale instead fits that region into the viewport
                            // width and into the height above the HUD disclosure line. It is taken
                            // as the smaller of the two, but never below the scale at which the
                            // land less its margins still fills the viewport width.
                            if (orientationInfo != null && orientationInfo.getUndisclosedSize() != null && getMyLandscape().getContentTask().getError() == null) {
                                Vector2 undisclosedSize = orientationInfo.getUndisclosedSize();
                                int maxRect = getMyLandscape().getViewportWidth();
                                int chunk = getMyLandscape().getViewportHeight() - getYostage().getHudDisclosureY();
                                t.scale = ((float) maxRect) / (undisclosedSize.x * vectorScale);
                                float scaleChunk = ((float) chunk) / (undisclosedSize.y * vectorScale);
                                if (t.scale > scaleChunk) {
                                    t.scale = scaleChunk;
                                }
                                float minScale = ((float) getMyLandscape().getViewportWidth()) / (landWidth - (((float) 2) * (this.landParallaxRadiusVector.getX() * vectorScale)));
                                if (t.scale < minScale) {
                                    t.scale = minScale;
                                }
                            }
                            if (orientationInfo != null) {
                                // landWidth / 2 is integer division, and the pan is truncated to
                                // whole pixels after scaling.
                                float thumbX2 = (landWidth / 2) - (orientationInfo.getPivot().getX() * vectorScale);
                                t.pan.setX((int) (thumbX2 * t.scale));
                            }
                            if (orientationInfo != null) {
                                float thumbY = landHeight - (orientationInfo.getPivot().getY() * vectorScale);
                                t.pan.setY((int) (thumbY * t.scale));
                            }
                            fitPan(t);
                            return t;
                        }
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                    throw new IllegalStateException("Required value was null.".toString());
                }
                return t;
            }
            throw new IllegalStateException("Required value was null.".toString());
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Returns 1 when the global point falls on the covered side of the sky line and 0 otherwise,
     * including when no sky line is set. The point is converted to land-local coordinates, the
     * land's own NaN-distance shift is subtracted, and the result is multiplied by 0.75 before the
     * test.
     */
    protected float doGetLandPointAlpha(float globalX, float globalY) {
        Point2 globalPoint;
        LandPart l = this.land;
        if (l != null) {
            Point2 rs = this.myTempPoint;
            rs.setX(globalX);
            rs.setY(globalY);
            if (l.dob != null) {
                // The conversion writes into the reused temporary point, so the passed coordinates
                // are overwritten.
                globalPoint = l.dob.globalToLocal(rs, rs);
                Point2 parallaxShift = l.projectShiftAtDistance(Float.NaN);
                globalPoint.setX(globalPoint.getX() - parallaxShift.getX());
                globalPoint.setY(globalPoint.getY() - parallaxShift.getY());
                globalPoint.setX(((float) 0.75d) * globalPoint.getX());
                globalPoint.setY(((float) 0.75d) * globalPoint.getY());
                float level = 0;
                if (this.skyLine != null) {
                    SkyLine skyLine = this.skyLine;
                    if (skyLine != null && skyLine.isCovered(globalPoint)) {
                        level = 1;
                    }
                }
                return level;
            }
            throw new IllegalStateException("Required value was null.".toString());
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Estimates how much of a sun disc shows above the land as a value from 0 to 1. It returns 1
     * when the land is detached or the view has no horizon level (-1). Only sample points at least
     * one pixel above the horizon's global y count, each adding 1 - alpha.
     */
    protected float doGetSunShineThroughLevel(float centerX, float centerY, float radius) {
        LandscapePart landPart = this.land;
        if (landPart != null) {
            if (!landPart.isAttached) {
                return 1;
            }
            if (landPart.dob == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            LandscapeViewManifest viewManifest = this.info.getManifest();
            int horizonLevel = viewManifest.getHorizonLevel();
            if (horizonLevel == -1) {
                return 1;
            }
            Point2 vTempPoint = this.myTempPoint;
            vTempPoint.setX(0);
            vTempPoint.setY((int) (horizonLevel * getVectorScale()));
            Point2 horizonP = landPart.dob.localToGlobal(vTempPoint);
            float shoreGlobalY = horizonP.getY();
            int totalCells = 9;
            float notCovered = 0;
            // Samples the center and eight points on the circle around it
            for (int i = 0; i < totalCells; i++) {
                if (i == 0) {
                    horizonP.setX(centerX);
                    horizonP.setY(centerY);
                } else {
                    // The eight outer samples are spaced 45° apart; i = 1 gives angle 0, the point
                    // directly below the center.
                    float angle = (float) ((((i - 1) * Math.PI) * 2) / 8.0d);
                    horizonP.setX((float) (centerX + radius * Math.sin(angle)));
                    horizonP.setY((float) (centerY + radius * Math.cos(angle)));
                }
                if (Math.ceil(horizonP.getY()) <= shoreGlobalY - 1) {
                    float levelP = doGetLandPointAlpha(horizonP.getX(), horizonP.getY());
                    notCovered += (1 - levelP);
                }
            }
            // The sum is scaled by 4 / 9 and capped, so one visible sample gives about 0.44 and
            // three or more give 1.
            return Math.min(1.0f, (notCovered * 4) / totalCells);
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * Only unsubscribes and clears the flag; the user transform keeps its last values.
     */
    private final void finishTransformAnimation() {
        this.myIsTransformAnimating = false;
        getStageModel().ticker.onTick.remove(this.onStageTick);
    }

    /**
     * Calling this without a running animation only logs the problem. Otherwise the user transform
     * jumps to the animation's end before it stops.
     */
    private final void cancelTransformAnimation() {
        if (!this.myIsTransformAnimating) {
            ErrorLogger.ErrorLog.log(new IllegalStateException("Animation is not in progress"));
            return;
        }
        requestUserTransform().assign(this.myEndAnimationTransform);
        finishTransformAnimation();
    }

    /**
     * Copies pan and scale into the user transform, clamps them with fitPan and applies them
     * immediately.
     */
    public final void assignTransform(LandscapeTransform newTransform) {
        LandscapeTransform t = requestUserTransform();
        Point2 point2 = t.pan;
        Point2 point22 = newTransform.pan;
        point2.copyFrom(point22);
        t.scale = newTransform.scale;
        fitPan(t);
        doReflectTransform();
    }

    /**
     * Does nothing before any transform exists. A running animation is first snapped to its end,
     * so the new one starts from that target. Speed is progress per millisecond, so 0.002 takes
     * 500 ms.
     */
    public final void animateTransform(LandscapeTransform targetTransform, float speed) {
        LandscapeTransform startTransform = getTransform();
        if (startTransform == null) return;
        if (this.myIsTransformAnimating) {
            cancelTransformAnimation();
        }
        this.myStartAnimationTransform.assign(startTransform);
        this.myEndAnimationTransform.assign(targetTransform);
        this.myTransformAnimationPhase = 0;
        this.myTransformAnimationSpeed = speed;
        this.myIsTransformAnimating = true;
        getStageModel().ticker.onTick.add(this.onStageTick);
    }

    /**
     * Clamps the pan in place. x stays within ±computeXPanRadius. y is held at or above the scaled
     * vertical parallax margin (0 without parallax) and at or below the scaled land height for
     * "picture" manifests. Other types pin y to that margin, for example 10 × 1.3333 × 1.5 = 20.
     */
    private final void fitPan(LandscapeTransform t) {
        float maxPanY;
        float oriH = t.scale;
        LandPart l = this.land;
        if (l != null) {
            float scaledH = l.getHeight() * oriH;
            float maxAbsPanX2 = computeXPanRadius(oriH);
            if (t.pan.getX() < -maxAbsPanX2) {
                Point2 point2 = t.pan;
                point2.setX(-maxAbsPanX2);
            } else if (t.pan.getX() > maxAbsPanX2) {
                t.pan.setX(maxAbsPanX2);
            }
            if (getYostage().isParallaxEnabled()) {
                maxPanY = 0.0F + (this.landParallaxRadiusVector.getY() * getVectorScale()) * oriH;
            } else {
                maxPanY = 0.0F;
            }
            if (t.pan.getY() < maxPanY) {
                t.pan.setY(maxPanY);
            }
            LandscapeManifest manifest = getMyLandscape().info.getManifest();
            if (manifest != null) {
                if (!"picture".equals(manifest.getType())) {
                    scaledH = maxPanY;
                }
                if (t.pan.getY() > scaledH) {
                    t.pan.setY(scaledH);
                    return;
                }
                return;
            }
            throw new IllegalStateException("Required value was null.".toString());
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    /**
     * A part whose descendants set no parallax of their own and that has a dob reflects itself and
     * stops. Otherwise the walk descends into its children, so parts without a dob and without
     * children are skipped.
     */
    private final void deepReflectParallax(LandscapePart part) {
        if (part == null) {
            return;
        }
        if (!part.isParallaxSetInDescendant() && part.dob != null) {
            part.reflectParallax();
            return;
        }
        ArrayList<LandscapePart> children = part.myChildren;
        int n = children.size();
        for (int i = 0; i < n; i++) {
            LandscapePart c = children.get(i);
            deepReflectParallax(c);
        }
    }

    @Override
    public LandscapeView getView() {
        return this;
    }
}

/*
 * Root display object for a scene. It owns the stage model, the texture controller, an optional
 * sound pool and a container holding at most one landscape. setLandscape swaps landscapes: it
 * detaches the old one and disposes it unless it is the reusable stub sky landscape, then attaches
 * the new one, syncs play state and viewport, and dispatches a LandscapeChangeEvent. Layout sizes
 * the landscape to the stage, centres it vertically when it is shorter, reapplies parallax and
 * clips to the overlap.
 */
package yo.lib.gl.stage;

import android.content.Context;

import app.core.DebugLog;
import app.audio.AudioSession;
import app.audio.SoundManager;
import app.events.Signal;
import app.render.FrameRenderer;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;

public final class YoStage extends SizedObject {
	/**
	 * Dispatches a LandscapeChangeEvent after each landscape swap.
	 */
	public Signal<Event> onLandscapeChange = new Signal<Event>();
	private YoStageModel myModel;
    public Context activityContext;
    /**
     * indicates what preview version of landscape is loaded
     */
	public boolean landscapePreview;
	private Landscape myLandscape;
	/**
	 * Created lazily and reused; it is detached but never disposed when replaced.
	 */
	private SkyLandscape myStubLandscape;
	public FontSpec smallFontStyle;
	public FontSpec mediumFontStyle;
	private boolean myIsParallaxEnabled = false;
	private Point2 myParallaxRotation = new Point2(0, 0);
	private FrameRenderer myRenderer;
	public int myHudDisclosureY = 0;
	private SoundManager mySoundPool;
	private YoStageTextureController myTextureController;
	/**
	 * Landscapes are added to this container rather than to the stage directly.
	 */
	private SizedObject myLandscapeContainer;

    public YoStage(MomentModel momentModel, FrameRenderer renderer, AudioSession soundManager) {
        super();
        setStage(renderer.stage);
        myModel = new YoStageModel(momentModel, soundManager);
		myRenderer = renderer;
		myTextureController = new YoStageTextureController(renderer);
		myLandscapeContainer = new SizedObject();
		addChild(myLandscapeContainer);
		// Without an audio session there is no sound pool, and getSoundPool returns null.
		if (soundManager != null) {
			mySoundPool = new SoundManager(soundManager);
		}
    }

    private void reflectScrollAndParallaxToLandscape() {
		// Parallax is skipped until a landscape with nonzero width exists.
		if (myLandscape == null || myLandscape.getWidth() == 0) return;
		LandscapeView lv = myLandscape.getView();
		// Landscapes that animate their own parallax ignore the stage's rotation.
		if (lv.isOwnParallaxAnimation()) return;
		lv.setParallaxRotation(myParallaxRotation.getX(), myParallaxRotation.getY());
    }

	public void closeLandscape() {
    	setLandscape(null);
	}

    protected void doBeforeChildrenDispose() {
    	// The ticker is disabled before the landscape is disposed.
    	getStageModel().ticker.setEnabled(false);
		if (myLandscape != null) {
			myLandscape.detach();
			myLandscape.dispose();
			myLandscape = null;
		}
		super.doBeforeChildrenDispose();
    }

    protected void doContentPlay(boolean value) {
		myModel.setPlay(value);
		if (myLandscape == null) return;
		myLandscape.setPlay(value);
    }

    protected void doContentVisible(boolean value) {
    	// Becoming visible triggers a relayout, because doLayout does nothing while hidden.
    	if (value) invalidate();
    }

    public final void doDispose() {
		myModel.dispose();
		myModel = null;
		myTextureController.dispose();
		myTextureController = null;
		myRenderer = null;
		// The sound pool exists only when an audio session was passed in.
		if(mySoundPool != null) {
			mySoundPool.release();
			mySoundPool = null;
		}
		super.doDispose();
	}

    protected void doLayout() {
		if (myLandscape == null) return;
		if (!isContentVisible()) return;
		// Sizes the viewport only when both dimensions are known.
		if (!Float.isNaN(getWidth()) && !Float.isNaN(getHeight())) {
			myLandscape.setViewport((int) getWidth(), (int) getHeight());
			myLandscape.apply();
		}
		// A shorter landscape is centred vertically, e.g. a stage 800 high and a landscape 600
		// high give y = 400 - 300 = 100.
		if (myLandscape.getHeight() < getHeight()) {
			myLandscape.setY(getHeight() / 2 - myLandscape.getHeight() / 2);
		} else {
			myLandscape.setY(0);
		}
		reflectScrollAndParallaxToLandscape();
		// Clipping to the intersection of the stage and landscape bounds hides anything outside
		// both.
		Rectangle rv = new Rectangle(0, 0, getWidth(), getHeight());
		Rectangle lv = new Rectangle(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight());
		rv = rv.intersect(lv);
		setClipRect(rv);
    }

    public int getHudDisclosureY()
    {
    	return myHudDisclosureY;
    }

    public Landscape getLandscape() {
    	return myLandscape;
    }

	public DisplayObject getLandscapeContainer() {
		return myLandscapeContainer;
	}

    public YoStageModel getModel() {
        return myModel;
    }

    public FrameRenderer getRenderer() {
    	return myRenderer;
    }
    
    public SoundManager getSoundPool(){
    	return mySoundPool;
    }

    public YoStageModel getStageModel() {
        return myModel;
    }

    public YoStageTextureController getTextureController() {
    	return myTextureController;
    }

    /**
     * Checks that the sky atlas has been loaded.
     */
    public void init() {
		// Throws when the sky atlas has not been loaded, so the texture load task must finish
		// before init is called.
		if (myTextureController.skyAtlasTask.getAtlas() == null)
		{
			throw new RuntimeException("skyAtlas is null");
		}
    }

	public boolean isParallaxEnabled()
	{
		return myIsParallaxEnabled;
	}

	public SkyLandscape requestStubLandscape() {
    	if (myStubLandscape == null) {
    		myStubLandscape = new SkyLandscape(this);
    	}
    	return myStubLandscape;
    }

    public void setHudDisclosureY(int value)
    {
    	myHudDisclosureY = value;
    }

	public void setLandscape(Landscape landscape)
    {
		// A null argument means the stub sky landscape, which is created on first use.
		SkyLandscape stubLandscape = requestStubLandscape();
        if (landscape == null) {
			landscape = stubLandscape;
        }

		// Setting the current landscape again does nothing, so no event is dispatched.
		if(myLandscape == landscape) return;

		if (landscape.info == null) {
			DebugLog.log("YoStage.setLandscape(), landscape.info is null", String.format("landscape=%s", landscape));
		}

		if (myLandscape != null) {
			// The stub is only detached and removed so it can be reused, while any other landscape
			// is also disposed.
			if (myLandscape == stubLandscape) {
				stubLandscape.detach();
				myLandscapeContainer.removeChild(myLandscape);
			} else {
				myLandscape.detach();
				myLandscapeContainer.removeChild(myLandscape);
				myLandscape.dispose();
			}
		}

		// The viewport is set before attach only when the stage size is known.
		if (!(Float.isNaN(getWidth()) || Float.isNaN(getHeight()))) {
			landscape.setViewport((int) getWidth(), (int) getHeight());
		}

		LandscapeChangeEvent event = new LandscapeChangeEvent();
		// The old landscape is captured before myLandscape is overwritten.
		event.oldLandscape = myLandscape;
		event.newLandscape = landscape;
		
        myLandscape = landscape;
        myLandscapeContainer.addChild(landscape);
		landscape.attach(landscape.info);
        // The new landscape takes the stage's current play state.
        landscape.setPlay(myIsContentPlay);
    	// Layout runs immediately only while visible, and otherwise happens when doContentVisible
    	// fires.
    	if (isContentVisible()) {
            invalidate();
            apply();
    	}
		
		LandscapeView lv = myLandscape.getView();

		// The zoom-in intro runs only on screen, when the view is ready to transform and has a
		// default transform; it starts at 1.05 times the current scale and animates back to the
		// saved transform.
		if(!myRenderer.isOffscreen() && lv.isReadyToTransform() && lv.defaultTransform != null){
			// start slightly zoomed in and animate back to the current transform
			LandscapeTransform t0 = lv.getTransform();
			LandscapeTransform t1 = new LandscapeTransform(t0);
			LandscapeTransform t = new LandscapeTransform(t1);
			t.scale *= 1.05f;
			lv.assignTransform(t);
			lv.animateTransform(t1, 0.000625f);
		}

		landscape.opened();

        // Listeners are notified last, after the new landscape is attached, laid out and opened.
        onLandscapeChange.dispatch(event);
    }

	public void setParallaxEnabled(boolean value)
	{
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		// The landscape is invalidated so that its next layout picks up the new parallax setting.
		if (myLandscape != null) myLandscape.invalidate();
	}

	public void setParallaxRotation(float x, float y) {
		// Unchanged rotation values skip the update.
		if (myParallaxRotation.getX()==x && myParallaxRotation.getY() == y) return;
		myParallaxRotation.setX(x);
		myParallaxRotation.setY(y);
		reflectScrollAndParallaxToLandscape();
    }

    public void setStubLandscape() {
        setLandscape(null);
    }
}

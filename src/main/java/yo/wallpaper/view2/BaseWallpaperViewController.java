/*
 * Base display controller for the wallpaper. It holds a landscape container that carries the
 * stage, a UI container for the location title and the wallpaper widget, and cover sprites that
 * are built only when first requested. The constructor only builds the containers. initialize must
 * run after the public stage field is assigned, because it adds the stage, wires listeners on the
 * widget and the stage model, and then calls the subclass's createContent. Widget visibility or
 * size changes, and changes made through setLocked and setParallaxDisabled, invalidate the
 * controller so a subclass lays out again. doBeforeChildrenDispose removes those listeners.
 */
package yo.wallpaper.view2;

import app.core.SystemContext;
import app.render.BitmapSprite;
import app.render.ClipView;
import app.stage.screen.SkinnedWidget;
import app.touch.InsetHelper;
import app.view.FpsLabel;

import rs.lib.animator.Animator2;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.wallpaper.Wallpaper;

public abstract class BaseWallpaperViewController extends SizedObject {
	public YoStage stage;
	protected UiControl container;
	protected SkinnedWidget wallpaperLayer;
	protected LocationTitleView locationView;
	/**
	 * When true, both subclasses pin the landscape offset at 0 and leave out the dark glass.
	 */
	protected boolean parallaxDisabled;
	private boolean locked;
	protected BitmapSprite topCover;
	protected BitmapSprite darkGlass;
	protected FpsLabel clock;
	private Animator2 offsetAnimator;
	/**
	 * Top system inset in pixels, read once in initialize; the phone layout places its inspector
	 * below it.
	 */
	protected int topInset;
	protected ClipView parallaxLayer;
	/**
	 * Re-applies the dark glass alpha on each stage model change, but only once a layout has
	 * created that sprite.
	 */
	private Listener<Event> onChangeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (darkGlass != null) {
				updateDarkGlassAlpha(darkGlass);
			}
		}
	};

	private Listener<Event> visibleListener = event -> invalidate();

	private Listener<Event> resizeListener = event -> invalidate();

	/**
	 * Screen top in pixels, as last computed by a subclass layout.
	 */
	protected int screenTop = 0;

	/**
	 * Last requested offset. setOffsetY returns early on an equal value, so a running animation is
	 * not restarted for nothing.
	 */
	private float offsetY = 0;

	public BaseWallpaperViewController(Wallpaper.WallpaperEngine engine) {
		wallpaper = engine;
		bottomCover = new BitmapSprite();
		bottomCover.name = "bottom_cover";
		landscapeContainer = new DisplayObjectContainer();
		addChild(landscapeContainer);
		// Transparent at vertices 0 and 1 and opaque black at 2 and 3, so the bottom cover fades
		// across its height.
		bottomCover.setVertexColor24(0, 0);
		bottomCover.setVertexColor24(1, 0);
		bottomCover.setVertexColor24(2, 0xFF000000);
		bottomCover.setVertexColor24(3, 0xFF000000);
	}

	public void initialize() {
		// stage must already be set; it supplies the clock's model here and is added to the
		// landscape container below.
		YoStageModel stageModel = stage.getStageModel();
		clock = new FpsLabel(stageModel);
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			if (isDisposed()) return null;
			return null;
		});

		topInset = InsetHelper.getTopInset(SystemContext.getInstance().getContext());
		landscapeContainer.addChild(stage);
		addChild(container = new UiControl());

		locationView = new LocationTitleView(this);
		// The boolean tells nestWithoutIndex whether the title view should be nested in the UI
		// container.
		DisplayUtil.nestWithoutIndex(container, locationView, true);
		parallaxLayer = new ClipView();
		// The parallax clip view takes the stage's landscape container as its clip handler.
		parallaxLayer.setClipHandler(stage.getLandscapeContainer());
		wallpaperLayer = new WallpaperWidget(stage);
		container.addChild(wallpaperLayer);
		wallpaperLayer.onVisibleChange.add(visibleListener);
		wallpaperLayer.onResize.add(resizeListener);
		stage.getStageModel().onChange.add(onChangeListener);
		// The subclass hook runs last, after the shared containers and listeners exist.
		createContent();
		getThreadController().checkThread();
	}

	public void setLocked(boolean locked) {
		// An unchanged value returns early, so only a real change triggers a relayout.
		if (this.locked == locked) return;
		this.locked = locked;
		invalidate();
	}

	public Wallpaper.WallpaperEngine getWallpaper() {
		return wallpaper;
	}

	protected Wallpaper.WallpaperEngine wallpaper;
	protected BitmapSprite bottomCover;
	protected DisplayObjectContainer landscapeContainer;

	@Override
	protected void doBeforeChildrenDispose() {
		if (wallpaperLayer != null) {
			wallpaperLayer.onVisibleChange.remove(visibleListener);
			wallpaperLayer.onResize.remove(resizeListener);
		}
		// Reads stage without a check, so this requires the stage to be set, as it is after
		// initialize.
		YoStageModel stageModel = stage.getStageModel();
		if (stageModel.onChange.hasListener(onChangeListener)) {
			stageModel.onChange.remove(onChangeListener);
		}
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			return null;
		});
	}

	/**
	 * Built on the first request and cached in darkGlass. All four vertices get the same
	 * translucent black, so the cover is a uniform tint whose overall alpha updateDarkGlassAlpha
	 * sets.
	 */
	protected BitmapSprite getDarkGlassCover() {
		BitmapSprite dg = darkGlass;
		if (dg != null) return dg;
		darkGlass = dg = new BitmapSprite();
		dg.name = "darkGlass";
		int c1 = 0x60000000;
		dg.setVertexColor24(0, c1);
		dg.setVertexColor24(1, c1);
		dg.setVertexColor24(2, c1);
		dg.setVertexColor24(3, c1);
		return dg;
	}

	/**
	 * Cached in the same way. It is half-transparent black at vertices 0 and 1, fading to
	 * transparent at 2 and 3.
	 */
	protected BitmapSprite getTopCover() {
		BitmapSprite tc = topCover;
		if (tc != null) return tc;
		topCover = tc = new BitmapSprite();
		tc.name = "top_cover";
		tc.setVertexColor24(0, 0x80000000);
		tc.setVertexColor24(1, 0x80000000);
		tc.setVertexColor24(2, 0);
		tc.setVertexColor24(3, 0);
		return tc;
	}

	protected abstract void createContent();

	public void setParallaxDisabled(boolean value) {

		if (parallaxDisabled == value) return;
		parallaxDisabled = value;
		invalidate();
	}

	/**
	 * The first call creates the animator and moves the container straight to y without animating.
	 * Later calls retarget the animator to y and restart it with a 250 ms duration, cancelling any
	 * run in progress.
	 */
	protected void setOffsetY(float y) {
		if (offsetY == y) return;
		offsetY = y;

		Animator2 anim = offsetAnimator;
		if (anim == null) {
			anim = Animator2.ofFloat(landscapeContainer, "y", new float[0]);
			anim.setDuration(250);
			offsetAnimator = anim;
			landscapeContainer.setY(y);
		} else {
			anim.setFloatValues(new float[]{y});
			if (offsetAnimator.isRunning()) offsetAnimator.cancel();
			offsetAnimator.start();
		}
	}

	protected void updateDarkGlassAlpha(BitmapSprite darkGlass) {
		// Alpha follows sun elevation linearly: an elevation of 3 maps to 0 and 5 maps to 1, so 4
		// gives 0.5.
		darkGlass.setAlpha(MathUtils.mapLinear((float) stage.getStageModel().getAstro().sunMoonState.sunPosition.elevation, 3.0f, 5.0f, 0.0f, 1.0f));
	}
}

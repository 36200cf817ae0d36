/*
 * Root container of the display tree, holding the surface size and background colour plus the
 * helper objects and signals that the UI reaches through it. The constructor builds identity
 * scratch arrays and three signals. Through overridable create methods it then builds the stage
 * handle, signal holder, component host and stage holder, and starts a timer whose tick is
 * forwarded to onIdle. Many getters are aliases: six return the same component host, and others
 * share onFrame, onSizeChanged or onIdle. doDispose releases the helpers and stops the timer.
 */
package rs.lib.mp.display;

import rs.lib.core.Log2;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.font.SignalHolder;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.s.stage.StageHolder;
import rs.lib.mp.time.Timer;

public class Stage extends DisplayObjectContainer {
	private int width;
	private int height;
	private boolean portrait;
	private MotionSupport renderer;
	private final Listener<Event> stageListener;
	private float[] tempColorTransform;
	private float[] m;
	private float[] m2;
	private Signal<Event> onSizeChanged;
	private Signal<Event> onFrame;
	private Signal<Event> onIdle;
	
	private final float[] backgroundRgb;
	
	private StageHandle stageHandle;
	
	private SignalHolder signalHolder;
	private final ComponentHost inputHandler;
	private StageHolder boxManager;
	private Timer ticker;
	
	public Stage(MotionSupport renderer) {
		this.stageListener = new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				// Each timer tick becomes an onIdle dispatch with a null event.
				getOnIdle().dispatch((Event)null);
			}
		};
		this.tempColorTransform = ColorMath.instance.createIdentity();
		this.m = ColorMath.instance.createIdentity();
		this.m2 = ColorMath.instance.createIdentity();
		this.onSizeChanged = new Signal<Event>(false, 1, null);
		this.onFrame = new Signal<Event>(false, 1, null);
		this.onIdle = new Signal<Event>(false, 1, null);
		this.backgroundRgb = new float[]{0.0F, 0.0F, 0.0F};
		
		// Sets the flag directly rather than through setInteractive, which a subclass can
		// override.
		this.setMyInteractive(true);
		this.renderer = renderer;
		// These create methods run inside the constructor, so a subclass override runs before that
		// subclass's own fields are initialised.
		this.stageHandle = this.createStageHandle();
		this.signalHolder = this.createSignalHolder();
		this.inputHandler = this.createInputHandler();
		this.boxManager = this.createBoxManager();
		// fires onIdle every 12 hours
		this.ticker = new Timer(43200000L);
		this.ticker.getSignal().add2(this.stageListener);
		this.ticker.start();

	}

	public SignalHolder createSignalHolder() {
		return new SignalHolder();
	}

	public void addChild(DisplayObject child) {
		super.addChild(child);
		child.setStageRoot(this);
	}
	
	public void addChildAt(DisplayObject child, int index) {
		super.addChildAt(child, index);
		child.setStageRoot(this);
	}

	public StageHandle createStageHandle() {
		return new StageHandle(this);
	}

	public StageHolder createBoxManager() {
		return new StageHolder(this);
	}

	public ComponentHost createInputHandler() {
		return new ComponentHost(this);
	}

	@Override
	protected void doDispose() {
		Log2.debug("Stage.doDispose()");
		this.renderer = null;
		// The signal holder is reset before its reference is dropped. inputHandler is final, so it
		// is disposed but kept.
		this.signalHolder.reset();
		this.signalHolder = null;
		this.inputHandler.dispose();
		this.boxManager.dispose();
		this.boxManager = null;
		this.stageHandle = null;
		if (this.ticker != null) {
			// The listener is removed before the timer stops, and nulling ticker afterwards makes
			// this block run at most once.
			this.ticker.getSignal().remove2(this.stageListener);
			this.ticker.stop();
			this.ticker = null;
		}
	}

	
	public final float[] getBackgroundRgb() {
		return this.backgroundRgb;
	}

	
	public final StageHolder getBoxManager() {
		return this.boxManager;
	}

	
	public final StageHandle getStageHandle() {
		return this.stageHandle;
	}

	
	public final Signal<Event> getOnIdle() {
		return this.onIdle;
	}

	
	public final Signal<Event> getOnFrame() {
		return this.onFrame;
	}

	
	public final Signal<Event> getOnSizeChanged() {
		return this.onSizeChanged;
	}

	
	public final ComponentHost getInputHandler() {
		return this.inputHandler;
	}

	public final ComponentHost getComponentHost() {
		return this.inputHandler;
	}

	
	public final float[] getMatrix() {
		// Identity-initialised scratch arrays from ColorMath, shared by every caller of the stage.
		return this.m;
	}

	
	public final float[] getOtherMatrix() {
		return this.m2;
	}

	
	public final int getHeight() {
		return this.height;
	}

	
	public final MotionSupport getRenderer() {
		return this.renderer;
	}

	
	public final int getWidth() {
		return this.width;
	}

	public final boolean isPortrait() {
		return this.portrait;
	}

	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		child.setStageRoot(null);
	}

	public final void setSize(int w, int h) {
		// onSizeChanged fires only when a dimension changes. A square size such as 800 x 800
		// counts as portrait, since w <= h.
		if (this.width != w || this.height != h) {
			this.width = w;
			this.height = h;
			this.portrait = w <= h;
			this.onSizeChanged.dispatch((Event)null);
		}

	}

	public void updateTransform() {
		// Unlike the base class, the stage updates only its children, not its own transform.
		int i = 0;

        for(int n = this.getChildren().size(); i < n; ++i) {
			((DisplayObject)this.getChildren().get(i)).updateTransform();
		}

	}

	public final void setBackgroundColor(int rgb) {
		// Each channel is shifted down, masked to 8 bits and scaled to 0..1; for 0x336699 this
		// gives 0.2, 0.4 and 0.6. Bits above the lowest 24 are ignored.
		this.backgroundRgb[0] = (float)(255 & rgb >> 16) / 255.0F;
		this.backgroundRgb[1] = (float)(255 & rgb >> 8) / 255.0F;
		this.backgroundRgb[2] = (float)(255 & rgb) / 255.0F;
	}

	/**
	 * The UI host, asked for the UI density.
	 */
	public final ComponentHost getMetrics() {
		return this.inputHandler;
	}

	public final SignalHolder getSignalHolder() {
		return this.signalHolder;
	}

	/**
	 * The UI host under the names UI code knows it by.
	 */
	public ComponentHost getUiManager() {
		return this.inputHandler;
	}

	public final ComponentHost getHost() {
		return this.inputHandler;
	}

	public final ComponentHost getUi() {
		return this.inputHandler;
	}

	/**
	 * Key events go out on the frame signal (see ThreadStage.dispatchKeyEvent).
	 */
	public final Signal<Event> getOnKey() {
		return this.onFrame;
	}

	public final Signal<Event> getKeyDispatcher() {
		return this.onFrame;
	}

	public final Signal<Event> getOnResize() {
		return this.onSizeChanged;
	}

	/**
	 * Fires every 12 hours.
	 */
	public final Signal<Event> getTicker() {
		return this.onIdle;
	}

	/**
	 * A scratch colour transform for callers that fill one in place and apply it at once.
	 */
	public final float[] getTempColorTransform() {
		return this.tempColorTransform;
	}
}

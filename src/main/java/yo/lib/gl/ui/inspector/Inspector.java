/*
 * Abstract inspector control that lays out an optional skin, a linear-cell scrolled container and
 * a crumb bar, and binds a swipe controller to its own motion so the selected page index is the
 * controller's current cell. While on stage it listens to the stage component host's change
 * events, re-reads "color" and "alpha" into the text color fields, then calls the doSchemeChange
 * hook. Subclasses supply the time label and temperature field, which the public getters forward
 * to. doInit must run before doStageAdded, since the latter uses the swipe controller that doInit
 * creates.
 */
package yo.lib.gl.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import app.events.Signal;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SwipeController;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;
import app.text.layout.StyledTextField;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.model.location.moment.MomentModel;

/**
 * View base for Inspector classes. Has abstractions to communicate with Inspector
 * Can be extended to provide a different design for an Inspector.
 */
public abstract class Inspector extends UiControl {
	protected MomentModel myMomentModel;
	public DisplayObjectContainer skin;

	/**
	 * updateColor runs first so doSchemeChange overrides already see the new text color and alpha.
	 */
	private Listener<Event> onSchemeChange = event -> {
		updateColor();
		doSchemeChange();
	};
	protected CrumbBar myCrumbBar;

	public Signal onAction = new Signal();
	public Signal onPageChange = new Signal();

	/**
	 * Wanted crumb bar visibility: doInit reads it to decide whether to add the bar, and
	 * setCrumbBarVisible compares against it to skip repeated calls.
	 */
	private boolean myIsCrumbBarVisible = true;
	public boolean allowClip = true;
	protected List<UiControl> myPages = new ArrayList<>();
	
	protected LayoutContainer myScrolledContainer;
	protected Rectangle myHelperRect = new Rectangle();

	protected SwipeController mySwipeController;
	
	
	protected int myFlowRowCount = 5;
	protected boolean myIsProviderOnFrontPage = false;
	private int myTextColor = 0xffffff;
	/**
	 * These defaults hold only until updateColor first runs on stage add.
	 */
	private float myTextAlpha = 0.0f;

	public Inspector(MomentModel model) {
		myMomentModel = model;
	}
	
	
	/**
	 * Needs a stage, so it is only called on stage add and on scheme changes.
	 */
	private void updateColor() {
		ComponentHost stage = getStage().getComponentHost();
		myTextColor = stage.getInt("color");
		myTextAlpha = stage.getFloat("alpha");
	}
	
	@Override
	protected void doDispose() {
		// The controller exists only after doInit, hence the null check.
		if (mySwipeController != null) mySwipeController.dispose();
	}


	@Override
	protected void doInit() {
		if(skin != null) {
			addChild(skin);
		}
		
		myScrolledContainer = new LayoutContainer(new LinearCellLayout());
		myScrolledContainer.name = "container";
		myScrolledContainer.setVisibleOnly(false);
		addChild(myScrolledContainer);
		
		mySwipeController = new SwipeController();
		mySwipeController.consumed = true;
		
		// The crumb bar is always built, and added only if visibility was left on before init,
		// so setCrumbBarVisible(true) later always has a bar to nest.
		myCrumbBar = new CrumbBar();
		if (myIsCrumbBarVisible) addChild(myCrumbBar);
	}
	
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateColor();
		getStage().getComponentHost().getOnChange().add(onSchemeChange);
		// Binding to this control lets swipes on the inspector drive page changes.
		mySwipeController.bindMotion(this);
	}

	@Override
	protected void doStageRemoved() {
		// Removes the same listener instance added on stage add, so scheme updates arrive only
		// while on stage.
		getStage().getComponentHost().getOnChange().removeListener(onSchemeChange);
		mySwipeController.unbindMotion();
		super.doStageRemoved();
	}
	
	
	protected abstract TimeLabel doGetTimeLabel();
	
	protected abstract StyledTextField doGetTemperatureTxt();
	
	protected void doSchemeChange() {
		
	}
	
	
	public CrumbBar getCrumbBar() {
		return myCrumbBar;
	}
	
	public MomentModel getMomentModel() {
		return myMomentModel;
	}
	
	public int getSelectedPageIndex () {
		return mySwipeController.getCurrentCell();
	}

	public SwipeController getSwipeController () {
		return mySwipeController;
	}
	
	public StyledTextField getTemperatureTxt () {
		return doGetTemperatureTxt();
	}
	
	public float getTextAlpha() {
		return myTextAlpha;
	}
	
	public int getTextColor() {
		return myTextColor;
	}
	
	public TimeLabel getTimeLabel() {
		return doGetTimeLabel();
	}
	
	public void setCrumbBarVisible (boolean visible) {
		if (myIsCrumbBarVisible == visible) return;
		myIsCrumbBarVisible = visible;
		// Adds or removes the bar as a child without choosing an index; after doInit the bar
		// always exists to nest.
		DisplayUtil.nestWithoutIndex(this, myCrumbBar, visible);
	}

	
}

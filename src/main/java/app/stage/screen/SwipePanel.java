/*
 * Vertical swipe panel for the HUD, driven by a two-cell SwipeController whose cell size is the
 * swipe distance. Each position change moves the panel, converts the offset into a 0..1 progress
 * value and reports it to the host. Swipe events toggle the host's inspector folder. When a fling
 * ends, the resulting cell is saved as the HUD visibility option, tutorial progress is recorded,
 * and the swipe-down guide may be started. setPanelVisible animates showing or hiding and changes
 * visibility only when the fling ends.
 */
package app.stage.screen;

import androidx.fragment.app.Fragment;

import app.core.SystemContext;
import app.events.Signal;

import rs.lib.gl.control.SwipeController;
import rs.lib.gl.control.SwipeEvent;
import rs.lib.gl.control.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.activity.MainFragment;
import yo.activity.guide.GuideHost;
import yo.activity.guide.HudSwipeTutorialGuide;
import yo.activity.guide.SwipeHudController;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.UiOptions;

public class SwipePanel extends UiControl {
	public Signal swipeEvent = new Signal();
	public Signal stateEvent = new Signal();
	protected SwipeController swipeController;
	private final StageScreen host;
	private final Listener<Event> swipeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			SwipeEvent e = (SwipeEvent)event;
			// syncing stays true from the swipe until the next fling ends, when closeListener
			// clears it.
			syncing = true;
			float value = computeProgress(getY());
			boolean isOpen = isOpen();
			// A user-driven swipe inverts the current open state before it is passed to the host.
			if (e.userDriven) {
				isOpen = !isOpen();
			}
			host.toggleInspectorFolder(value, isOpen);
			swipeEvent.dispatch(null);
		}
	};
	private Listener<Event> layoutListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			float value = swipeController.getPosition();
			applyOffset(value);
		}
	};
	/**
	 * syncing covers the span from swipe start to fling end; pendingVisible blocks a new show/hide
	 * until the previous one has finished.
	 */
	private boolean syncing = false;
	private boolean pendingVisible = false;
	private float lastOffset = 0;
	private boolean isActive = false;
	private Listener<Event> closeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			host.enableInteraction();
			// Read when the fling ends, so the posted task sees the cell the panel settled on.
			// Cell 0 stores the HUD as visible.
			boolean wasClosed = swipeController.getCurrentCell() == 0;
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
				// The posted task does nothing if the panel has been disposed in the meantime.
				if (isDisposed()) return null;
				// Options are written only when the stored HUD visibility differs from the settled
				// cell.
				if (UiOptions.isHudVisible() != wasClosed) {
					UiOptions.setHudVisible(wasClosed);
					if (wasClosed) {
						GeneralOptions.markHudSwipedDown();
						YoHost.getInstance().eventsLogger.logEvent("fb_mobile_tutorial_completion");
					}
					else {
						GeneralOptions.markHudSwipedUp();
						Fragment f = host.getApp().getFragment();
						// The swipe-down guide starts only inside the main fragment and only while
						// that tutorial step is incomplete.
						if (!GeneralOptions.isTutorialSwipeDownComplete() && f instanceof MainFragment) {
							GuideHost controller = ((MainFragment)f).getGuideController();
							HudSwipeTutorialGuide g = new HudSwipeTutorialGuide(controller);
							g.setMode(SwipeHudController.MODE_SWIPE_DOWN);
							g.immediate = true;
							controller.startGuide(g);
						}
					}
				}
				return null;
			});

			syncing = false;
			stateEvent.dispatch(null);
		}
	};

	public SwipePanel(StageScreen host) {
		this.host = host;
		setInteractive(true);
		swipeController = new SwipeController();
		swipeController.setOrientation("vertical");

		swipeController.swipeSignal.add(swipeListener);
		swipeController.positionChanged.add(layoutListener);
		swipeController.flingEnded.add(closeListener);

		swipeController.setCellsPerPage(1);
		// Two cells of 400 each; setOffset later replaces the cell size.
		swipeController.setCellCount(2);
		swipeController.setCellSize(400);
		swipeController.setEdgeOffset(0);
		swipeController.setResistance(0);
		swipeController.allowMotionDrag = false;
	}

	private void applyOffset(float offset) {
		// The y position is floored to whole pixels, while progress uses the exact offset.
		super.setY((float)Math.floor(offset));
		float value = computeProgress(offset);
		lastOffset = value;
		host.setPhase(value);
	}

	private float getSwipeLimit() {
		return swipeController.getCellSize();
	}

	@Override
	protected void doDispose() {
		swipeController.swipeSignal.removeListener(swipeListener);
		swipeController.positionChanged.removeListener(layoutListener);
		swipeController.flingEnded.removeListener(closeListener);

		// Unbinds motion if it was bound.
		setActive(false);
	}

	public SwipeController getSwipeController() {
		return swipeController;
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Touches are accepted only above the swipe distance, measured in the panel's own
		// coordinates.
		return super.hitTest(x, y) && y < getSwipeLimit();
	}

	/**
	 * Motion is bound or unbound only when the state actually changes.
	 */
	public void setActive(boolean value) {
		if (isActive == value) return;
		isActive = value;
		if (value) {
			swipeController.bindMotion(this);
		} else {
			swipeController.unbindMotion();
		}
	}

	public void setOffset(float value) {
		if (swipeController.getCellSize() == value) return;
		swipeController.setCellSize(value);
		// Snapping re-aligns the position with the current cell at its new size.
		swipeController.snapToCurrentCell();
	}

	/**
	 * Shown when something on the hidden HUD is tapped: a short fling that snaps back hints that
	 * the panel can be swiped down.
	 */
	public void showWarning() {
		float scale = getStage().getComponentHost().getScale();
		swipeController.startFling(100 * scale);
	}

	public void snapClosed() {
		swipeController.goToCell(0);
	}

	private float computeProgress(float offset) {
		float limit = swipeController.getCellSize();
		// Progress is 1 minus the upward offset divided by the cell size, clamped to 0..1. With a
		// cell size of 400, offsets of 0, −100 and −400 give 1, 0.75 and 0.
		return 1 - Math.min(1, Math.max(0, -offset / limit));
	}

	public void setPanelVisible(boolean value) {
		// Reads the stage scale, so the panel must be on a stage.
		float scale = getStage().getComponentHost().getScale();
		if (pendingVisible) return;
		pendingVisible = true;
		// A one-shot listener applies the requested visibility and clears the pending flag on the
		// next fling end. Calls made before then are ignored.
		swipeController.flingEnded.addOnce((Listener<Event>)event -> {
			pendingVisible = false;
			setVisible(value);
		});

		// When showing, the panel becomes visible first and then settles on its current cell. When
		// hiding, it stays visible while the upward fling plays.
		if (value) {
			setVisible(true);
			swipeController.goToCell(swipeController.getCurrentCell());
		} else {
			swipeController.startFling(-340 * scale);
		}
	}

	public boolean isSyncing() {
		return syncing;
	}

	public boolean isOpen() {
		return swipeController.getCurrentCell() == 0;
	}

	public void toggle() {
		// Ignored while a previous show or hide is still pending.
		setPanelVisible(!isVisible());
	}
}

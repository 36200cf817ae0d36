/*
 * Turns pointer drags on a bound display container into a scroll offset over a row of cells, then
 * animates the release to a cell edge. bindMotion hooks motionListener, which sends down, move and
 * up events to onDragStart, onDragMove and onDragEnd. A drag sets myPosition directly, with damped
 * overscroll. A release seeds myVelocity from the FlingTracker and starts a 16 ms Timer whose
 * ticks run stepFling and request a render. Cell size, spacing, count and cells per page should be
 * set before any drag or scroll, because the cell arithmetic divides by the size plus spacing.
 */
package rs.lib.gl.control;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.events.Signal;
import app.render.RsMotionEvent;
import app.touch.FlingTracker;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;

/**
 * Engine for swipes
 */
public class SwipeController {

	/**
	 * Each tick advances the fling by one step and asks the current controller's renderer to draw,
	 * so frames keep coming while the ticker runs.
	 */
	private Listener<Event> tickListener = (Event e) -> {
		stepFling();
		ControllerRegistry.getCurrentController().getRenderer().requestRender();
	};
	
	private DisplayObjectContainer motionSource;
	private Listener<Event> motionListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// While the bound container is hidden, its motion events are ignored.
			if (!motionSource.isVisible()) return;

			RsMotionEvent e = (RsMotionEvent)event;

			// The controller's own consumed flag overwrites the event's flag before the event is
			// routed by action.
			e.consumed = consumed;
			if (e.isDown()) onDragStart(e);
			else if (e.isMove()) onDragMove(e);
			else if (e.isUp()) onDragEnd(e);
		}
	};
	
	/**
	 * swipeSignal carries a SwipeEvent when a drag passes touch slop or a fling starts,
	 * positionChanged fires on every real change of myPosition, and cellChanged fires when the
	 * current cell changes.
	 */
	public Signal swipeSignal = new Signal();
	public Signal positionChanged = new Signal();
	public Signal cellChanged = new Signal();
	/**
	 * swipeEnded fires on a release that never became a drag, and only when myNotifyOnRelease is
	 * set; flingEnded fires when stepFling stops.
	 */
	public Signal swipeEnded = new Signal();
	public Signal flingEnded = new Signal();
	
	public boolean consumed = false;
	public boolean allowMotionDrag = true;
	public boolean reversed = false;
	
	private String myOrientation = "horizontal";
	private boolean myIsHorizontal = true;
	/**
	 * Scroll offset in pixels, starting at 0; outside the reversed RTL case (dir -1), scrolling
	 * forward makes it negative.
	 */
	private float myPosition = 0f;
	private int myCellCount = -1;
	private float myCellSize = 0;
	/**
	 * When nonzero, getCellSizeOrDefault returns this instead of myCellSize. That value serves as
	 * the visible width in scrollToCell and getCellVisibility, and as the end allowance when
	 * clamping.
	 */
	private float myCellSizeOverride = 0;
	private float myEndOffset = 0;
	/**
	 * Overscroll damping scale in pixels; a drag past either end moves less than this beyond the
	 * bound.
	 */
	private float myResistance = 40;
	private float myEdgeOffset = 0;
	private int myCurrentCell = 0;
	/**
	 * myTargetCell and myLastCell are the cells one page ahead of and one page behind the
	 * drag-start cell, and stepFling snaps to one of them; they are swapped in reversed RTL.
	 */
	private int myTargetCell = -1;
	private int myLastCell = -1;
	private float myCellSpacing = 0;
	private boolean myDragging = false;
	private boolean myMoved = false;
	private float myVelocity = 0;
	private float myAcceleration = 0;
	/**
	 * NaN selects snap mode in stepFling; any other value is a fixed destination given to
	 * startFling.
	 */
	private float myFlingTarget = Float.NaN; 
	/**
	 * Cell index of a scrollToCell in progress, or -1.
	 */
	private int myScrollTarget = -1;
	private boolean myNotifyOnRelease = false;
	private FlingTracker myVelocityTracker = new FlingTracker();
	private Point2 myDragStartPoint;
	private Point2 myDragOrigin;
	private long myLastTime;
	private Timer myTicker;
	private int mySavedCellIndex;
	private float myOverscrollEnd;
	private int myCellsPerPage = 0;

	public SwipeController() {
		
		// The long cast truncates 1000/60 (16.67) to a 16 ms period.
		myTicker = new Timer((long)(1000f/60));
		myTicker.getOnTick().add(tickListener);
	}
	
	
	private float getCellSizeOrDefault () {
		return myCellSizeOverride == 0 ? myCellSize : myCellSizeOverride;
	}
	
	/**
	 * One animation step works like a spring: velocity gains acceleration in proportion to the
	 * remaining distance, position moves by velocity times elapsed milliseconds, and the step ends
	 * at the stop point.
	 */
	private void stepFling () {
		boolean rtl = reversed && LocaleManager.isRtl;
		int dir = rtl ? 1 : -1;
		long now = System.currentTimeMillis();
		long dt = now - myLastTime;
		myLastTime = now;

		float position = myPosition;
		float stopAt = myFlingTarget;
		float target;
		float upper;
		float lower;
		if (Float.isNaN(stopAt)) {
			// The target cell's offset is negated and capped so the last cell's end stays
			// reachable; e.g. cell 100, spacing 0, count 5, target cell 4 gives -min(400, 400) =
			// -400.
			target = -Math.min(myTargetCell * (myCellSize + myCellSpacing), myCellCount * (myCellSize + myCellSpacing) - getCellSizeOrDefault());
			// Negated offset of the cell one page back, never above 0.
			lower = -Math.max(myLastCell * (myCellSize + myCellSpacing), 0f);
			if (rtl) {
				// In reversed RTL, offsets are positive, so both candidates flip sign and the cap
				// moves to lower.
				lower = Math.min(myLastCell * (myCellSize + myCellSpacing), myCellCount * (myCellSize + myCellSpacing) - getCellSizeOrDefault());
				target = myTargetCell * (myCellSize + myCellSpacing);
			}
			upper = target;

			// Head for the nearer of the two snap candidates
			if (Float.isNaN(upper) || Math.abs(position - lower) < Math.abs(position - upper)) {
				target = lower;
			}
		} else {
			target = stopAt;
			upper = Float.NaN;
			lower = Float.NaN;
		}

		// Calculate the simulated acceleration
		float accelerationTarget = target - position;
		// Acceleration is scaled by distance and dpi; e.g. 400 px away at dpi 160 gives
		// 0.00004*400/160 = 0.0001 per ms.
		float acceleration = 0.00004f*accelerationTarget/DisplayInfo.originalDpi;
		myAcceleration = acceleration;
		myVelocity = myVelocity + acceleration*dt;

		// Decide if we should stop
		float delta = DisplayInfo.originalDpi*myVelocity*dt;
		// Stops outright only when the spring is already at rest on its target.
		boolean stop = myVelocity == 0 && acceleration == 0;
		if (Float.isNaN(stopAt)) {
			// In snap mode the stop point is the candidate in the direction of motion: upper when
			// moving negative, lower when moving positive. At zero velocity it stays NaN, and
			// neither comparison below can end the step.
			if (!Float.isNaN(upper) && myVelocity < 0)
				stopAt = upper;
			if (!Float.isNaN(lower) && myVelocity > 0)
				stopAt = lower;
		}

		// Whichever way the step moves, reaching or crossing stopAt lands exactly on it and ends
		// the fling.
		if (delta >= 0) {
			if (position + delta >= stopAt) {
				position = stopAt;
				stop = true;
			}
		} else {
			if (position + delta <= stopAt) {
				position = stopAt;
				stop = true;
			}
		}

		// All done?
		if (stop) {
			myTicker.stop();
			setPosition(position);
			myAcceleration = 0;
			myVelocity = 0;
			// The current cell is recomputed after snap flings and after single-page scrollToCell
			// flings, because && binds before ||.
			if (myCellsPerPage == 1 && myScrollTarget != -1 || Float.isNaN(myFlingTarget)) {
				// floor(x + 0.99) rounds up unless the fraction is below 0.01; e.g. position -250,
				// cell 100, dir -1 gives floor(3.49) = 3.
				setCurrentCell((int)Math.floor(dir*position/(myCellSize + myCellSpacing) + 0.99));
			}
			myScrollTarget = -1;
			myFlingTarget = Float.NaN;
			flingEnded.dispatch(null);
		} else setPosition(myPosition + delta);
	}

	public void setCellsPerPage(int value) {
		if (myCellsPerPage == value) return;

		myCellsPerPage = value;
	}

	public void setCellSizeOverride(float value) {
		if (myCellSizeOverride == value) return;

		myCellSizeOverride = value;
	}


	/**
	 * Detaches the listener from the current source but leaves motionSource set.
	 */
	public void unbindMotion () {
		if (motionSource != null)
			motionSource.getOnMotion().removeListener(motionListener);
		else return;

		
	}
	
	public void setCellSpacing(float value) {
		if (myCellSpacing == value) return;

		myCellSpacing = value;
	}

	private void onDragStart(RsMotionEvent e) {
		boolean rtl = reversed && LocaleManager.isRtl;
		int dir = rtl ? 1 : -1;
		myMoved = false;
		// A drag that starts while the fling is still running continues it
		myDragging = myTicker.isRunning();
		// Stopping the ticker makes the finger take over from any running fling.
		myTicker.stop();
		// The point is stored in swipe-axis terms: x is the swipe axis, whichever the orientation.
		myDragStartPoint = new Point2(myIsHorizontal ? e.getX() : e.getY(), myIsHorizontal ? e.getY() : e.getX());
		myDragOrigin = new Point2(myPosition, 0);

		myVelocityTracker.onDown(e.getMotionEvent());

		if (!myDragging) {
			// Cell at the current position, rounded up; e.g. position -250, cell 100, one cell per
			// page gives 3, so target cell 4 (capped at count - 1) and last cell 2 (floored at 0).
			int targetFloor = (int)Math.floor(dir*myPosition/(myCellSize + myCellSpacing) + 0.99f);
			myTargetCell = Math.min(myCellsPerPage + targetFloor, myCellCount - 1);
			myLastCell = Math.max(targetFloor - myCellsPerPage, 0);

			if (rtl) {
				// mySavedCellIndex serves only as the swap temporary.
				mySavedCellIndex = myLastCell;
				myLastCell = myTargetCell;
				myTargetCell = mySavedCellIndex;
			}
		}
	}

	private void onDragEnd(RsMotionEvent e) {
		myVelocityTracker.onCancel(e.getMotionEvent());
		myDragStartPoint = null;

		// A touch that never passed slop starts no fling.
		if (!myDragging) {
			if (myNotifyOnRelease) swipeEnded.dispatch(null);
			return;
		}

		myDragging = false;
		myMoved = false;
		// Resetting the clock makes the first stepFling measure dt from the release.
		myLastTime = System.currentTimeMillis();

		myVelocity = myVelocityTracker.computeVelocity();

		// Half a page converted to velocity units; e.g. one 322 px cell, no spacing, dpi 160 gives
		// 161*2.5/322/160 ≈ 0.0078.
		float minSpeed = myCellsPerPage*(myCellSize + myCellSpacing)/2 * 2.5f/322/DisplayInfo.originalDpi;

		// Slow flicks are raised to minSpeed with their sign kept, so they still finish the page;
		// speeds at or below 0.001 are left unchanged.
		if (Math.abs(myVelocity) < minSpeed && Math.abs(myVelocity) > 0.001) {
			myVelocity = minSpeed*(myVelocity > 0 ? 1 : -1);
		}

		myTicker.start();
	}

	public void dispose() {
		myTicker.getOnTick().removeListener(tickListener);
		myTicker.stop();
		unbindMotion();
		
	}
	
	/**
	 * Writes myEndOffset, which snapToCurrentCell applies as the edge offset when it clamps to the
	 * last page.
	 */
	public void setEdgeOffset(float value) {
		if (myEndOffset == value) return;

		myEndOffset = value;
	}
	
	public void setCurrentCell(int value) {
		if (myCurrentCell == value) return;

		myCurrentCell = value;
		// The snap waits until a cell size is known; it dispatches positionChanged before
		// cellChanged fires.
		if (myCellSize != 0)
			snapToCurrentCell();
		cellChanged.dispatch(null);
	}
	
	public void setPosition(float value) {
		if (myPosition == value) return;

		myPosition = value;
		positionChanged.dispatch(null);
	}
	
	public void snapToCurrentCell() {
		int dir = reversed && LocaleManager.isRtl ? 1 : -1;

		// The cell is clamped to [0, count - cellsPerPage]. At 0 the edge offset is cleared, at
		// the last page it becomes myEndOffset, and between them the last value is kept. E.g.
		// count 5, one per page, cell 7 gives 4, so -400 plus myEndOffset with 100 px cells.
		float pos = myCurrentCell;
		if (pos <= 0) {
			pos = 0;
			myEdgeOffset = 0;
		} else if (pos >= myCellCount - myCellsPerPage) {
			pos = myCellCount - myCellsPerPage;
			myEdgeOffset = myEndOffset;
		}

		setPosition(dir*Math.max(0, pos*(myCellSize + myCellSpacing)) + myEdgeOffset);
	}
	
	public void setResistance(float value) {
		if (myResistance == value) return;

		myResistance = value;
		
	}
	
	public int getCurrentCell() {
		return myCurrentCell;
	}
	
	public float getVelocity() {
		return myVelocity;
	}
	
	/**
	 * The previous source is not detached here; only unbindMotion removes the listener, and it
	 * acts on the current source.
	 */
	public void bindMotion(DisplayObjectContainer target) {
		this.motionSource = target;

		motionSource.getOnMotion().add(motionListener);
	}
	
	private void onDragMove(RsMotionEvent e) {
		boolean rtl = reversed && LocaleManager.isRtl;

		// While dragging, the event is marked not consumed.
		if (myDragging) e.consumed = false;
		if (myDragStartPoint == null) return;

		myVelocityTracker.onMove(e.getMotionEvent());

		float mx = myIsHorizontal ? e.getX() : e.getY();
		float my = myIsHorizontal ? e.getY() : e.getX();

		float dx = mx - myDragStartPoint.getX();
		float dy = my - myDragStartPoint.getY();
		boolean hdrag = Math.abs(dx) > DisplayInfo.touchSlop;
		boolean vdrag = Math.abs(dy) > DisplayInfo.touchSlop;

		// Cross-axis travel past slop latches myMoved for the rest of this touch.
		if (vdrag) myMoved = true;

		// A drag starts when swipe-axis travel passes slop, unless allowMotionDrag is set and
		// cross-axis movement came first. The container is then told it was dragged, and a
		// user-driven SwipeEvent fires.
		if (!(allowMotionDrag && myMoved) && hdrag && !myDragging) {
			myDragging = true;
			motionSource.dragged();
			SwipeEvent se = new SwipeEvent();
			se.userDriven = true;
			swipeSignal.dispatch(se);
		}

		if (!myDragging) return;

		float p = myDragOrigin.getX() + dx;
		float r = myResistance;
		float minPosition = 0f;
		// Most negative allowed offset; e.g. 5 cells of 100 with no spacing gives -400.
		float maxPosition = -(myCellCount * (myCellSize + myCellSpacing) - getCellSizeOrDefault());
		// In reversed RTL the allowed range becomes [0, 400]: minPosition holds the upper bound
		// and maxPosition the lower bound.
		if (rtl) {
			float temp = maxPosition;
			myOverscrollEnd = maxPosition;
			maxPosition = 0;
			minPosition = -temp;
		}

		// Past either end the drag is damped by the resistance
		if (p > minPosition) {
			float d = p - minPosition;
			p = minPosition;
			// The excess d maps to r*(1 - e^(-d/r)), which approaches r; e.g. r 40 and d 40 give
			// about 25.3. With zero resistance the position pins at the bound.
			if (myResistance != 0) p += (float) (r*(1 - Math.exp(-d/r)));
		}

		if (p < maxPosition) {
			float d = maxPosition - p;
			p = maxPosition;
			if (myResistance != 0) p -= (float) (r*(1 - Math.exp(-d/r)));
		}

		setPosition(p);
	}
	
	public float getPosition() {
		return myPosition;
	}
	
	public void setCellCount(int count) {
		if (myCellCount == count) return;

		myCellCount = count;
	}
	
	public void startFling(float target) {
		myFlingTarget = target;

		// The spring starts from rest, and only a flag from scrollToCell marks the swipe as user
		// driven.
		myVelocity = 0;
		myLastTime = System.currentTimeMillis();
		myTicker.start();

		SwipeEvent se = new SwipeEvent();
		se.userDriven = myScrollTarget != -1;
		swipeSignal.dispatch(se);
	}
	
	public void setCellSize(float value) {
		if (myCellSize == value) return;

		myCellSize = value;
	}
	
	public void goToCell(int index) {
		// Takes a page index; e.g. page 2 at three cells per page scrolls to cell 6.
		scrollToCell(index * myCellsPerPage);
	}

	public float getCellSize() {
		return myCellSize;
	}

	/**
	 * Finds the cell's start in view space, then the shift that brings it fully into the visible
	 * size with a half-cell peek, except for the first and last cell. E.g. position 0, cell 100,
	 * size 300, index 3, count 10: 300+100+50 = 450 > 300, so the fling goes to -150.
	 */
	public void scrollToCell(int cellIndex) {
		boolean rtl = reversed && LocaleManager.isRtl;
		float size = getCellSizeOrDefault();


		float peek = this.myCellSize / 2;
		if (cellIndex == 0 || cellIndex == this.myCellCount - 1) peek = 0;

		float p = this.myPosition + cellIndex * (this.myCellSize + this.myCellSpacing);
		if (rtl) 
			p = myPosition + size - (cellIndex + 1) * (myCellSize + myCellSpacing);

		float delta = 0;
		if (p + this.myCellSize + peek > size) 
			delta = p + this.myCellSize + peek - size;
		else if (p - peek < 0) 
			delta = p - peek;
		myScrollTarget = cellIndex;
		startFling(this.myPosition - delta);
	}

	/**
	 * Returns -1 when the cell starts before the view, 1 when its end passes the visible size, and
	 * 0 when it fits; index -1 logs a failure with a stack trace and returns 0.
	 */
	public float getCellVisibility(float cellIndex) {
		boolean rtl = reversed && LocaleManager.isRtl;
		float size = getCellSizeOrDefault();

		if (cellIndex == -1) {
			DebugLog.failWithStack("isCellInsideView(), cellIndex is -1");
			return 0;
		}

		float o = this.myPosition + cellIndex * (this.myCellSize + this.myCellSpacing);

		if (rtl)
			o = myPosition + size - (cellIndex + 1) * (myCellSize + myCellSpacing);

		if (o < 0) return -1;
		if (o + this.myCellSize > size) return 1;
		return 0;
	}
	
	public void setOrientation(String name) {
		if (CoreUtils.areEqual(myOrientation, name)) return;

		myOrientation = name;
		// Any name other than "vertical" counts as horizontal; the tracker gets the same name.
		myIsHorizontal = !CoreUtils.areEqual(name, "vertical");
		myVelocityTracker.setOrientation(name);
		
	}
	

	/**
	 * onSwipe and onStateChange are the same Signal objects as swipeSignal and cellChanged.
	 */
	public Signal onSwipe = swipeSignal;
	/**
	 * Dispatched when the current cell changes: the cell is the swipe's state.
	 */
	public Signal onStateChange = cellChanged;

	/**
	 * The state and offset accessors alias the current cell and the position.
	 */
	public int getState() {
		return getCurrentCell();
	}

	public float getOffset() {
		return getPosition();
	}

	public void setOffset(float value) {
		setPosition(value);
	}
}

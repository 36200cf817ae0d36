/*
 * Hosts a compact temperature indicator and a full Inspector, showing one of them as the current
 * view and swapping them on setOpen. A morph is prepared by startExpanding or startShrinking (or
 * startManualMorph), which set the morphing state and aim rectangle, alpha and, on the first page,
 * temperature-position animators; setMorphingPhase then drives their progress, and
 * finishManualMorph restores the moved temperature field and returns to idle. Touches pass through
 * handleMotion into a press state mirrored on the skin, with onAction dispatched on a valid
 * release. The skin also shows whether the control's bottom edge crosses a HUD conflict model's
 * limit.
 */
package yo.lib.gl.ui.inspector;

import android.view.MotionEvent;

import app.animation.FloatPropertyAnimator;
import app.animation.PointAnimator;
import app.animation.RectAnimator;
import app.core.DisplayInfo;
import app.events.Signal;
import app.render.RsMotionEvent;

import rs.lib.gl.control.HudAwareSkin;
import rs.lib.gl.control.HudConflictModel;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.ui.TemperatureIndicator;

/**
 * Inspector folder - base control to be attached stage.
 * Manages display of two other inspector: mini inspector and full screen inspector.
 * Transitions between each other. Handles touches.
 * Applies Hud read conflict when necessary.
 */
public class InspectorFolder extends UiControl {
	/**
	 * While morphing, doLayout leaves the view and skin position to the animators.
	 */
	private static int STATE_IDLE = 1, STATE_MORPHING = 2;
	public HudAwareSkin skin;
	
	private UiControl myView;
	public Signal onAction = new Signal();
	public Signal onOpenStateChange = new Signal();
	
	private boolean myIsOpen = false;
	private int myState = STATE_IDLE;
	private boolean myIsPressed = false;
	private HudConflictModel myHudReadConflict;
	/**
	 * Lets onResizeView ignore resizes caused by doLayout's own setWidth and validate calls, so
	 * layout does not invalidate itself again.
	 */
	private boolean myIsLayingOut = false;
	private RectAnimator mySkinRectangleTransition;
	private PointAnimator myTemperatureTransition;
	private Point2 myTempPoint = new Point2();
	private UiControl myFullTxtParent;
	private Inspector myFullView;
	private TemperatureIndicator myMiniView;
	private FloatPropertyAnimator myFullAlphaTransition;
	private FloatPropertyAnimator myMiniAlphaTransition;
	/**
	 * Set by wasRotated and cleared at the end of every doLayout.
	 */
	private boolean myWasRotated = false;
	private int myStageHorizontalGap;


	public InspectorFolder (Inspector fullView, TemperatureIndicator miniView) {
		myFullView = fullView;
		myMiniView = miniView;
		
		// Both alpha animators run 0 to 1; setMorphingPhase maps the phase onto their progress.
		myFullAlphaTransition = new FloatPropertyAnimator(myFullView, "alpha");
		myFullAlphaTransition.setStartValue(0);
		myFullAlphaTransition.setEndValue(1);
		myMiniAlphaTransition = new FloatPropertyAnimator(myMiniView, "alpha");
		myMiniAlphaTransition.setStartValue(0);
		myMiniAlphaTransition.setEndValue(1);
		
		setInteractive(true);
	}
	
	private Listener<rs.lib.mp.event.Event> onResizeView = new Listener<rs.lib.mp.event.Event>() {
		@Override
		public void onEvent (rs.lib.mp.event.Event e) {
			if (!myIsLayingOut) invalidate();
		}
	};
	private Listener<Event> handleMotion = event -> {
		RsMotionEvent motionEvent = (RsMotionEvent)event;
		if (motionEvent.isDown()) {
			onTouchBegan(motionEvent);
		} else if (motionEvent.isMove()) {
			onTouchMove(motionEvent);
		} else if (motionEvent.isUp()) {
			onTouchEnd(motionEvent);
		}
		// Every motion event is marked consumed, whatever its action.
		motionEvent.consumed = true;
		
	};
	
	private Listener<rs.lib.mp.event.Event> onConflictChange = e -> reflectHudConflict();


	private boolean isInstantTemperatureMotion () {
		int index = myFullView.getSelectedPageIndex();
		// Only page 0 gets the temperature glide; on later pages the transition is null and the
		// field stays in place.
		return index > 0;
	}

	
	private void onMorphFinish () {
		// Only after a glide: the field returns to its saved parent at the origin and the mini
		// text is shown again.
		if (myTemperatureTransition != null) {
			DisplayObject tempField = myFullView.getTemperatureTxt();
			myMiniView.getTxt().setVisible(true);
			tempField.setX(0);
			tempField.setY(0);
			myFullTxtParent.addChild(tempField);
			myFullTxtParent.invalidate();
			myFullTxtParent.validate();
		}
		myFullView.setInteractive(true);
		myFullView.invalidate();
		myFullView.validate();
		// The target view ends fully opaque and the other one is hidden.
		if(myIsOpen) {
			myFullView.setAlpha(1);
			myMiniView.setVisible(false);
		} else {
			myMiniView.setAlpha(1);
			myFullView.setVisible(false);
		}
		myState = STATE_IDLE;
	}
	
	
	private void onTouchBegan(RsMotionEvent e) {
		if(e.handled) return;
		setPressed(true);
	}

	
	private void onTouchEnd(RsMotionEvent e) {
		// onAction needs a press that began here, the pointer still over the view, an unhandled
		// event and an action other than ACTION_CANCEL.
		if(myIsPressed && isHit() && !e.handled &&
				e.getMotionEvent().getAction() != MotionEvent.ACTION_CANCEL)  
				onAction.dispatch(null);
		setPressed(false);
	}


	private void onTouchMove (RsMotionEvent e) {
		reflectPress();
	}
	
	
	private void reflectHudConflict () {
		// A limit of -1 never conflicts; otherwise world y plus height is compared, e.g. y 300 +
		// height 120 = 420 > limit 400 gives a conflict.
		boolean read = myHudReadConflict != null
				&& myHudReadConflict.getLimitY() != -1
				&& myWorldTransform[5] + getHeight() > myHudReadConflict.getLimitY();
				
		skin.setHudConflict(read);
	}
	
	private void reflectPress () {
		boolean value =  myIsPressed && isHit();
		skin.setPressed(value);
	}

	public void cancelPress() {
		setPressed(false);
	}
	@Override
	protected void doDispose() {
		getOnMotion().removeListener(handleMotion);
		if(!myFullView.isDisposed()) myFullView.dispose();
		if(!myMiniView.isDisposed()) myMiniView.dispose();
	}
	
	@Override
	protected void doInit() {
		if (skin != null) {
			addChildAt(skin, 0);
			mySkinRectangleTransition = new RectAnimator(skin);
		}
		getOnMotion().add(handleMotion);
	}

	@Override
	protected void doLayout() {
		myIsLayingOut = true;
		int viewY = 0;
		
		int viewX, viewWidth, viewHeight;

		// Open: with DPI scaling the full view spans the width minus a gap each side (1080 wide,
		// gap 16 gives width 1048 at x 16); without it the view keeps its own width,
		// right-aligned.
		if (myIsOpen) {
			viewX = myStageHorizontalGap;
			
			if (!DisplayInfo.dpiScalingEnabled) {
				myView.validate();
				viewWidth = (int) myView.getWidth();
				viewX = (int) (getWidth() - viewWidth - myStageHorizontalGap);
			} else {
				viewWidth = (int) getWidth() - 2 * myStageHorizontalGap;
				myView.validate();
			}
			
			myView.setWidth(viewWidth);
		} else {
			myView.validate();
			// Closed: the mini view is right-aligned, e.g. 1080 - 200 - 16 = x 864.
			viewX = (int) (getWidth() - myView.getWidth() - myStageHorizontalGap);
			viewWidth = (int) myView.getWidth();
		}
		viewHeight = (int) myView.getHeight();
		// While morphing, view and skin positions stay under animator control.
		if (myState == STATE_IDLE) {
			myView.setX(viewX);
			myView.setY(viewY);
			
			DisplayUtil.Companion.setPositionAndSize(skin, viewX, viewY, viewWidth, viewHeight);
			if (skin instanceof SizedObject) {
				((SizedObject)skin).apply();
			}
		}

		// The folder keeps its width but takes the current view's height.
		setSizeInternal(getWidth(), viewHeight, false);
		myIsLayingOut = false;
		myWasRotated = false;
		reflectHudConflict();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		// Removing before adding keeps one resize listener even if the stage is added again.
		myView = myIsOpen? myFullView: myMiniView;
		myView.onResize.removeListener(onResizeView);
		myView.onResize.add(onResizeView);
		
		addChild(myView);
	}
	
	@Override
	protected void doStageRemoved() {
		myView.onResize.removeListener(onResizeView);
		// Only removes the view if it is still this control's child.
		if (myView.parent == this) removeChild(myView);
		myView = null;
		super.doStageRemoved();
	}
	
	@Override
	public void dragged () {
		super.dragged();
		cancelPress();
	}
	
	
	public void finishManualMorph() {
		onMorphFinish();
	}
	
	public Inspector getFullView () {
		return myFullView;
	}
	
	public UiControl getView () {
		return myView;
	}
	
	@Override
	public boolean hitTest(float x, float y) {
		UiControl view = myView;
		// Delegates to the current view in its own coordinates; myView is set only between stage
		// add and stage removal.
		return view.hitTest(x - view.getX(), y - view.getY());
	}
	
	public boolean isOpen () {
		return myIsOpen;
	}
	
	public void setHudReadConflict(HudConflictModel model) {
		// Switching models moves the listener; a null model returns early, leaving the skin's last
		// conflict state unchanged.
		if(myHudReadConflict == model) return;
		if(myHudReadConflict != null) myHudReadConflict.onChange.removeListener(onConflictChange);
		myHudReadConflict = model;
		if(model == null) return;
		model.onChange.add(onConflictChange);
		reflectHudConflict();
	}
	
	/**
	 * Set morphing phase which allows external control on morphing animation
	 * @param phase
	 *    0 - No Morph state A
	 *    1 - Full Morph state B 
	 */
	public void setMorphingPhase (float phase) {
		// Full alpha rises only over the last sixteenth: phase 0.9375 gives 0, 0.96875 gives 0.5,
		// 1 gives 1. Mini alpha is (0.125 - phase) * 8 clamped to 0..1: phase 0 gives 1, 0.0625
		// gives 0.5, 0.125 or more gives 0.
		float faop = 1f/0.0625f;
		float f = Math.max(0, (phase - 0.9375f) * faop);
		myFullAlphaTransition.setProgress(f);
		float maop = 1f/0.125f;
		f = Math.min(1, Math.max(0, (-phase + 0.125f) * maop));
		myMiniAlphaTransition.setProgress(f);
		// Phase measures openness in both directions: animators start from the current layout, so
		// when shrinking (still open) progress is 1 - phase, making phase 0 the mini layout and 1
		// the full layout. Needs a skin, as the rectangle animator exists only then.
		float phase1 = myIsOpen? 1f - phase: phase;
		mySkinRectangleTransition.setProgress(phase1);
		if(myTemperatureTransition != null) {
			phase1 = myIsOpen? 1f - phase: phase;
			myTemperatureTransition.setProgress(phase1);
		}
		
	}
	
	public void setOpen(boolean value) {
		// Unchanged value is a no-op; otherwise the old view is hidden, the resize listener moves,
		// and the new view is shown fully opaque.
		if(myIsOpen == value) return;
		
		
		myIsOpen = value;
		UiControl newView = value? myFullView: myMiniView;
		if(myView != newView) {
			if(myView != null) {
				myView.onResize.removeListener(onResizeView);
				myView.setVisible(false);
			}
			if(newView != null && newView.parent != this) addChild(newView);
			newView.setVisible(true);
			newView.setAlpha(1);
			
			myView = newView;
			myView.onResize.add(onResizeView);
		}
		invalidate();
		// Layout is invalidated and apply called before onOpenStateChange listeners are notified.
		apply();
		onOpenStateChange.dispatch(null);
	}
	
	public void setPressed(boolean value) {
		if(myIsPressed == value) return;
		myIsPressed = value;
		reflectPress();
	}
	
	public void setStageHorizontalMargin (int value) {
		if (myStageHorizontalGap == value)
			return;
		
		myStageHorizontalGap = value;
		invalidate();
	}
	
	public void startExpanding() {
		// myIsOpen is not changed here; it changes only through setOpen.
		myState = STATE_MORPHING;
		if(myFullView.parent != this) addChild(myFullView);
		myFullView.setVisible(true);
		
		int viewWidth, viewX;
		// Same width rule as doLayout's open branch, so the rectangle animation ends where idle
		// layout will place the full view.
		if (!DisplayInfo.dpiScalingEnabled) {
			myFullView.validate();
			viewWidth = (int) myFullView.getWidth();
			viewX = (int) (getWidth() - viewWidth - myStageHorizontalGap);
		} else {
			viewWidth = (int) getWidth() - 2 * myStageHorizontalGap;
			viewX = myStageHorizontalGap;
			myFullView.validate();
		}
		myFullView.setX(viewX);
		myFullView.setWidth(viewWidth);
		myFullView.validate();
		
		int viewHeight = (int) myFullView.getHeight();
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEnd(viewX, 0, viewWidth, viewHeight);
		
		DisplayObject fullTemperatureField = myFullView.getTemperatureTxt();
		DisplayObject miniTemperatureField = myMiniView.getTxt();
		if (!isInstantTemperatureMotion()) { 
			// remember start position
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			fullTemperatureField.localToGlobal(myTempPoint, myTempPoint);
			globalToLocal(myTempPoint, myTempPoint);
			float endX = myTempPoint.getX();
			float endY = myTempPoint.getY();
			
			// change parent to this
			myFullTxtParent = (UiControl) fullTemperatureField.parent;
			myFullTxtParent.removeChild(fullTemperatureField);
			addChild(fullTemperatureField);
	
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			miniTemperatureField.localToGlobal(myTempPoint, myTempPoint);
			globalToLocal(myTempPoint, myTempPoint);
			fullTemperatureField.setX(myTempPoint.getX());
			fullTemperatureField.setY(myTempPoint.getY());
			
			if(myTemperatureTransition == null) myTemperatureTransition = new PointAnimator(fullTemperatureField);
			
			myTemperatureTransition.setStart(fullTemperatureField.getX(), fullTemperatureField.getY());
			myTemperatureTransition.setEnd(endX, endY);
			miniTemperatureField.setVisible(false);
		} else {
			myTemperatureTransition = null;
		}
		
		// The full view starts transparent and fades in through setMorphingPhase.
		myFullView.setAlpha(0);
		invalidate();
	}

	/**
	 * Start manual transition
	 * @param open - true if open, false if shrink
	 */
	public void startManualMorph (boolean open) {
		// Interaction stays off during the morph; onMorphFinish turns it back on.
		myFullView.setInteractive(false);
		if (open) startExpanding(); else startShrinking();
	}
	
	public void startShrinking() {
		myState = STATE_MORPHING;
		if(myMiniView.parent != this) addChild(myMiniView);
		myMiniView.setVisible(true);
		
		myMiniView.validate();
		int viewX = (int) (getWidth() - myMiniView.getWidth() - myStageHorizontalGap);
		int viewWidth = (int) myMiniView.getWidth();
		int viewHeight = (int) myMiniView.getHeight();
		myMiniView.setX(viewX);
		myMiniView.setY(0);
		
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEnd(viewX, 0, viewWidth, viewHeight);
		
		// The reverse glide: start at the full field's spot, end at the mini field's.
		if (!isInstantTemperatureMotion()) {
			// remember start position
			DisplayObject fullTemperatureField = myFullView.getTemperatureTxt();
			DisplayObject miniTemperatureField = myMiniView.getTxt();
			miniTemperatureField.setVisible(false);
			
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			fullTemperatureField.localToGlobal(myTempPoint, myTempPoint);
			globalToLocal(myTempPoint, myTempPoint);
			fullTemperatureField.setX(myTempPoint.getX());
			fullTemperatureField.setY(myTempPoint.getY());
			
			// change parent to this
			myFullTxtParent = (UiControl) fullTemperatureField.parent;
			myFullTxtParent.removeChild(fullTemperatureField);
			addChild(fullTemperatureField);
	
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			miniTemperatureField.localToGlobal(myTempPoint, myTempPoint);
			globalToLocal(myTempPoint, myTempPoint);
			
			if(myTemperatureTransition == null) myTemperatureTransition = new PointAnimator(fullTemperatureField);
			myTemperatureTransition.setStart(fullTemperatureField.getX(), fullTemperatureField.getY());
			myTemperatureTransition.setEnd(myTempPoint.getX(), myTempPoint.getY());
		} else {
			myTemperatureTransition = null;
		}
		
		
		
		myFullView.setVisible(true);
		myFullView.setAlpha(1);
		// The full view stays visible and opaque while the mini view starts transparent.
		myMiniView.setAlpha(0);
		invalidate();
	}
	
	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		
		// Moving the world transform can move the bottom edge across the limit, so the conflict is
		// checked again.
		reflectHudConflict();
	}
	
	public void wasRotated() {
		myWasRotated = true;
		
		
	}

}

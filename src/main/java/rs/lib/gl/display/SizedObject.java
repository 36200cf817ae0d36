/*
 * A display container with its own width and height whose layout is deferred. invalidate() marks
 * it dirty and hands it to the stage's BoxManager, which later calls validate(). doValidate() then
 * runs doLayout() and the after-layout signal when content is visible, and updates the clip
 * rectangle. Alongside this it keeps two derived flags, content visible and content play. Each is
 * recomputed from the object's own state, the stage and its SizedObject parent, and pushed down to
 * SizedObject children when it changes. Subclasses hook in through doLayout(), doContentVisible()
 * and doContentPlay().
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import app.events.Signal;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.util.MathUtils;

public class SizedObject extends DisplayObjectContainer {
		
	public Signal<Event> onResize = new Signal<Event>();

	private boolean myIsValid = false;
	/**
	 * Width and height stay NaN until the first setSize.
	 */
	private float myWidth = Float.NaN;
	private float myHeight = Float.NaN;
	protected boolean myIsPlay = true;
	/**
	 * Public because BoxManager reads it to skip hidden subtrees.
	 */
	public boolean myIsContentVisible = false;
	protected boolean myIsContentPlay;
	protected boolean myWasResized;
	protected boolean myInvalidateOnContentVisible = true;
	private boolean myClipToBounds;

	/**
	 * Both are created lazily on first use, so objects that never clip or never get after-layout
	 * listeners allocate neither.
	 */
	private final Lazy<Rectangle> clipRectangle = LazyKt.lazy(ClipRectangleFactory.INSTANCE);
    private final Lazy<Signal<Event>> onAfterLayout = LazyKt.lazy(AfterLayoutSignalFactory.INSTANCE);

	public SizedObject() {
		// A new object starts valid, so it is validated only after something calls invalidate().
		myIsValid = true;
	}
	
	private void setContentPlay (boolean doPlay) {
		if (myIsContentPlay == doPlay) return;
		myIsContentPlay = doPlay;
		doContentPlay(doPlay);
	}

    private final void validateChildrenContentPlay() {
		int i, n = getChildren().size();
		for (i = 0; i < n; i++) {
			DisplayObject childAt = getChildAt(i);
			SizedObject child = childAt instanceof SizedObject ? (SizedObject) childAt : null;
			if (child == null) continue;
			if (child.isDisposed()) return;
			child.validateContentPlay();
		}
	}

    private final void validateChildrenContentVisible() {
		int i, n = getChildren().size();
		for (i = 0; i < n; i++) {
			DisplayObject childAt = getChildAt(i);
			SizedObject child = childAt instanceof SizedObject ? (SizedObject) childAt : null;
			if (child == null) continue;
			if (child.isDisposed()) return;
			child.validateContentVisible();
		}
	}

    private final void validateContentPlay() {
		// Content plays only when it is content visible, play is on, and any SizedObject parent's
		// content is playing. Children are revisited only when this flag changes.
		boolean wantPlay = myIsContentVisible && myIsPlay;
		SizedObject p = parent instanceof SizedObject ? (SizedObject) parent : null;
		if (p != null) wantPlay = wantPlay && p.myIsContentPlay;
		if (myIsContentPlay == wantPlay) return;
		setContentPlay(wantPlay);
		validateChildrenContentPlay();
	}

    private final void validateContentVisible() {
		// Content is visible only when the object is visible, attached to a parent, on a stage
		// and, for a SizedObject parent, inside visible content. Children are updated before this
		// object's play flag, so play is recomputed from the new visibility.
		boolean wantVisible = isVisible() && parent != null && getStage() != null;
		SizedObject p = parent instanceof SizedObject ? (SizedObject) parent : null;
		if (p != null) wantVisible = wantVisible && p.isContentVisible();
		
		if (myIsContentVisible == wantVisible) return;
		setContentVisible(wantVisible);
		validateChildrenContentVisible();
		validateContentPlay();
	}
	
	public final void apply () {
		validate();
	}

	@Override
	protected void doDispose() {
		setContentVisible(false);
	}
	
	@Override
	public void doStageAdded() {
		validateContentVisible();
		validateContentPlay();
	}

	@Override
	public void doStageRemoved() {
		validateContentVisible();
		validateContentPlay();
	}
	
	protected void doContentPlay(boolean value) {
		
	}

	protected void doContentVisible(boolean value) {
		
	}
	
	protected void doLayout () {
		
	}
	
	public final Signal<Event> getOnAfterLayout () {
		return onAfterLayout.getValue();
	}

	protected void doValidate() {
		if(myIsContentVisible) {
			doLayout ();
			myWasResized = false;
			getOnAfterLayout().dispatch(null);
		}

		if (myClipToBounds) {
			getClipRectangle().set(0, 0, getWidth(), getHeight());
			setClipRect(getClipRectangle());
		}
	}
	
	public final float getHeight() {
		return myHeight;
	}

	public final float getScale () {
		return getScaleX();
	}

	public final float getWidth() {
		return myWidth;
	}
	
	/**
	 * Off stage the object stays invalid without being scheduled. It is queued again when it
	 * becomes content visible on a stage, if myInvalidateOnContentVisible is set.
	 */
	public final void invalidate() {
		myIsValid = false;
		Stage stage = getStage() ;
		BoxManager boxManager = (BoxManager) (stage != null ? stage.getBoxManager() : null);
		if (boxManager != null) {
			boxManager.scheduleValidation(this);
		}
	}

	public boolean isContentVisible() {
		return myIsContentVisible;
	}

	public final boolean isPlay (){
		return myIsPlay;
	}

	@Override
	public boolean isVisible() {
		return super.isVisible();
	}

	public final void setBounds(float x, float y, float width, float height) {
		// A NaN width or height rejects the whole call, including the position.
		if (Float.isNaN(width)) {
			DebugLog.logSevere("width is NaN " + getClass().getName() + ", skipped");
			return;
		}
		
		if (Float.isNaN(height)) {
			DebugLog.logSevere("height is NaN " + getClass().getName() + ", skipped");
			return;
		}
		if (MathUtils.floatEquals(getX(), x) && MathUtils.floatEquals(getY(), y) && MathUtils.floatEquals(myWidth, width) && MathUtils.floatEquals(myHeight, height)) return;
		setX(x);
		setY(y);
		setSize(width, height);
	}
	
	public final void setBounds2(Rectangle b) {
		setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}

	public final void setClipToBounds (boolean clipToBounds) {
		if (myClipToBounds == clipToBounds) return;
		myClipToBounds = clipToBounds;
		invalidate();
	}

	protected void setContentVisible (boolean value) {
		if (myIsContentVisible == value) return;
		myIsContentVisible = value;
		doContentVisible(value);
		// Becoming content visible invalidates, which covers size changes made while hidden, since
		// setSize only invalidates visible content.
		if(value && myInvalidateOnContentVisible) {
			invalidate();
		}
	}
	
	public final void setHeight(float value) {
		setSize(myWidth, value);
	}
	
	public final void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		validateContentPlay();
	}
	
	public final void setScale (float value) {
		// Both axes get the value; the early return looks only at scaleX.
		if (MathUtils.floatEquals(getScaleX(), value)) return;
		setScaleX(value);
		setScaleY(value);
	}
	
	public void setSize(float width, float height) {
		if (MathUtils.floatEquals(myWidth, width) && MathUtils.floatEquals(myHeight, height)) return;
		if (Debug2.isTracing && height < 0) {
			DebugLog.failWithStack("height is less than zero");
		}
		myWasResized = true;
		myWidth = width;
		myHeight = height;
				
		// A hit rectangle is created only for interactive objects lacking one; an existing one is
		// resized to the new size.
		if (isInteractive() && getHitRect() == null)
			setHitRect(new Rectangle(0, 0, width, height));
		if (getHitRect() != null) {
			getHitRect().setWidth(width);
			getHitRect().setHeight(height);
		}
		if (myIsContentVisible) {
			invalidate();
		}
		// Dispatched for every real change of size, whether content is visible or not.
		onResize.dispatch(null);
	}
	
	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		validateContentVisible();
	}
	
	public final void setWidth(float value) {
		setSize(value, myHeight);
	}
	
	public final void validate() {
		// Returns quietly off stage, before the thread check. myIsValid is set before
		// doValidate(), so an invalidate() during layout marks the object dirty again and
		// reschedules it.
		if (getStage() == null) return;
		getThreadController().checkThread();
		if (myIsValid || isDisposed()) return;
		myIsValid = true;
		doValidate();
	}

    /**
     * Stateless Function0 used by LazyKt.lazy; the shared instance creates a fresh Rectangle for
     * each SizedObject's lazy field.
     */
    static final class ClipRectangleFactory extends Lambda<Rectangle> implements Function0<Rectangle> {
        public static final ClipRectangleFactory INSTANCE = new ClipRectangleFactory();

        ClipRectangleFactory() {
            super(0);
        }

        @Override
        public final Rectangle invoke() {
            return new Rectangle();
        }
    }

    private final Rectangle getClipRectangle() {
        return clipRectangle.getValue();
    }

    static final class AfterLayoutSignalFactory extends Lambda<Signal<Event>> implements Function0<Signal<Event>> {
        public static final AfterLayoutSignalFactory INSTANCE = new AfterLayoutSignalFactory();

        AfterLayoutSignalFactory() {
            super(0);
        }

        @Override
        public final Signal<Event> invoke() {
            return new Signal<Event>();
        }
    }
}

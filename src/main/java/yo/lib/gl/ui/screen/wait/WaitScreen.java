/*
 * Shows a full-stage overlay with a solid background; it hosts one WaitScreenPage at a time and
 * tracks a Task2. onCompleteChange fires when the combined state changes: the task is finished and
 * the page is complete. fadeIn and fadeOut animate alpha over fadeIntervalSec. fadeTo starts the
 * timer, tick interpolates alpha, completeFade stops it, and onFadeFinish calls the internal
 * handler (onFadeIn or onFadeOut), which in turn calls the caller's callback. The page is attached
 * only while the screen is visible and has a parent. While visible, the screen follows stage
 * resizes.
 */
package yo.lib.gl.ui.screen.wait;

import app.events.Signal;
import app.render.BitmapSprite;
import app.render.FrameRenderer;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Timer;

import yo.lib.model.location.LocationManager;

public class WaitScreen extends SizedObject {
	public interface FinishCallback {
		void onFinish(boolean success);
	}
	private static final int BACKGROUND = 0x142637;
	/**
	 * When set, every alpha is multiplied by 0.8, so the screen never becomes fully opaque.
	 */
	public static boolean DEBUG_TRANSPARENT = false;
	/**
	 * Dispatched when the complete state of the screen changes
	 */
	public Signal onCompleteChange;
	/**
	 * Dispatched on this component visibility change
	 */
	public Signal onVisibleChange;
	/**
	 * Dispatched on this component transparency change
	 */
	public Signal onTransparentChange;
	/**
	 * Interpolates alpha linearly from start to finish; for example, with a 0.4 s interval, 200 ms
	 * elapsed, start 0 and finish 1, the portion is 0.5 and the alpha is 0.5.
	 */
	private Listener tick = new Listener<Event>(){
		@Override
		public void onEvent(Event event) {
			long t = System.currentTimeMillis();
			// If the clock moves backward, the start is reset to now so the portion never goes
			// negative.
			if (t < myStartMs) {
				myStartMs = t;
			}
			float portion = (t - myStartMs) / (fadeIntervalSec * 1000);
			boolean completed = false;
			if (portion > 1) {
				portion = 1;
				completed = true;
			}
			final float alpha = myStartAlpha + (myFinishAlpha - myStartAlpha) * portion;
			setAlpha(alpha);
			if (completed) {
				completeFade();
			}			
		}
	};
	/**
	 * Resizes to the stage and applies layout only while visible; hidden screens ignore resizes.
	 */
	private Listener onStageResize = new Listener<Event>(){
		@Override
		public void onEvent(Event event) {
			if (!isVisible()) {
				return;
			}
			setSize(getStage().getWidth(), getStage().getHeight());
			apply();
		}
	};
	private Listener onPageCompleteChange = new Listener<Event>(){
		@Override
		public void onEvent(Event event) {
			validateComplete();
		}
	};
	/**
	 * The caller's callback is cleared before it is invoked, so a callback that starts a new fade
	 * can install its own.
	 */
	private FinishCallback onFadeIn = new FinishCallback() {
		@Override
		public void onFinish(boolean success) {
			FinishCallback fc = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (fc != null) {
				fc.onFinish(success);
			}
		}
	};
	/**
	 * After reporting, the screen is hidden even when the fade was cancelled (success false).
	 */
	private FinishCallback onFadeOut = new FinishCallback() {
		@Override
		public void onFinish(boolean success) {
			FinishCallback finishHandler = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (finishHandler != null) {
				finishHandler.onFinish(success);
			}
			setVisible(false);
		}
	};
	private Listener onTaskFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			validateComplete();
		}
	};
	private BitmapSprite myBackground;
	private WaitScreenPage myPage;
	private ProgressWaitPage myProgressPage;
	private boolean myIsComplete;
	private Task2 myTask;
	public float fadeIntervalSec = 0.4f;
	/**
	 * The caller-supplied callback, which is called by whichever internal handler below is active.
	 */
	private FinishCallback myFadeFinishCallback;
	private FinishCallback myFadeFinishHandler;
	private LocationManager myLocationManager;
	private boolean myIsTransparent = false;
	private boolean myIsFadePending = false;
	private long myStartMs = 0;
	private float myStartAlpha = 0;
	private float myFinishAlpha = 0;
	private Timer myTimer;
	public FontSpec smallFontStyle;
	public FontSpec mediumFontStyle;
	public FontSpec temperatureFontStyle;

	public WaitScreen() {
		name = "WaitScreen";
		myBackground = new BitmapSprite();
		myBackground.setColor(BACKGROUND);
		myBackground.name = "background";
		addChild(myBackground);
		onCompleteChange = new Signal();
		onVisibleChange = new Signal();
		onTransparentChange = new Signal();
		myPage = null;
		onCompleteChange = new Signal();
		myTimer = new Timer(1);
	}
	
	/**
	 * Reports failure to the pending handler only if a fade is actually running.
	 */
	private void cancelFade() {
		if (myIsFadePending) {
			myTimer.stop();
			myTimer.getOnTick().removeListener(tick);
			onFadeFinish(false);
		}
		myIsFadePending = false;
	}

	private void completeFade() {
		myIsFadePending = false;
		myTimer.stop();
		myTimer.getOnTick().removeListener(tick);
		onFadeFinish(true);
	}
	
	/**
	 * If the alpha already equals the target, success is reported at once and no timer runs.
	 */
	private void fadeTo(float finishAlpha) {
		if (myIsFadePending) {
			cancelFade();
		}
		float alpha = getAlpha();
		if (alpha == finishAlpha) {
			onFadeFinish(true);
			return;
		}
		myStartMs = System.currentTimeMillis();
		myStartAlpha = getAlpha();
		myFinishAlpha = finishAlpha;
		myIsFadePending = true;
		myTimer.getOnTick().add(tick);
		myTimer.reset();
		myTimer.start();
	}


	

	
	private void onFadeFinish(boolean isComplete) {
		FinishCallback fc = myFadeFinishHandler;
		myFadeFinishHandler = null;
		if (fc != null) {
			fc.onFinish(isComplete);
		}
	}

	/**
	 * Attaches the page when the screen is visible and parented: it is added as a child, sized to
	 * the screen and attached. Otherwise it is detached and removed. Nothing happens when the
	 * state already matches.
	 */
	private void updatePageAttach() {
		if (isDisposed()) {
			return;
		}
		boolean attach = isVisible() && parent != null;
		if (myPage == null) {
			return;
		}
		if (myPage.isAttached() == attach) {
			return;
		}
		if (!attach) {
			myPage.detach();
			removeChild(myPage);
			return;
		}
		addChild(myPage);
		myPage.setSize(getWidth(), getHeight());
		myPage.attach();
		invalidate();
	}
	/**
	 * Without a page only the task decides; the signal fires only when the combined value flips.
	 */
	private void validateComplete() {
		boolean isComplete = myTask.isFinished();
		if (myPage != null) {
			isComplete = isComplete && myPage.isComplete();
		}
		if (myIsComplete == isComplete) {
			return;
		}
		myIsComplete = isComplete;
		onCompleteChange.dispatch(null);
	}


	/**
	 * Subscribes to stage resize while visible and unsubscribes when hidden, then syncs page
	 * attachment and signals the change.
	 */
	@Override
	protected void doContentVisible(boolean value) {
		
		if (getStage() != null) {
			if (value) {
				getStage().getOnResize().add(onStageResize);
				setSize(getStage().getWidth(), getStage().getHeight());
				invalidate();
				apply();
			} else {
				getStage().getOnResize().removeListener(onStageResize);
			}
		}
		
		updatePageAttach();
		onVisibleChange.dispatch(null);
		
	}

	@Override
	protected void doDispose() {
		// Disposes the page only when it is not currently in the display tree.
		if (myPage != null && myPage.parent == null) {
			if (!myPage.isDisposed()) {
				myPage.dispose();
			}
			myPage = null;
		}
		myProgressPage = null;
		myTimer.stop();
		myTimer = null;
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		if (myPage != null) {
			myPage.setSize(getWidth(), getHeight());
		}
		myBackground.setSize(getWidth(), getHeight());
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		if (isContentVisible()) {
			setSize(getStage().getWidth(), getStage().getHeight());
		}
	}

	@Override
	public void doStageRemoved() {
		super.doStageRemoved();
	}

	/**
	 * Cancelling first reports failure to the previous fade's handler before the new callbacks are
	 * installed.
	 */
	public void fadeIn(FinishCallback callback) {
		
		if (myIsFadePending) {
			cancelFade();
		}
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeIn;
		setVisible(true);
		fadeTo(1);
	}

	public void fadeOut(FinishCallback callback) {
		if (myIsFadePending) {
			cancelFade();
		}
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeOut;
		// While the renderer is suspended, the animation is skipped: alpha goes straight to 0 and
		// the finish runs immediately, which also hides the screen.
		if (((FrameRenderer) getStage().getRenderer()).isSuspended()) {
			setAlpha(0);
			onFadeFinish(true);
			return;
		}
		fadeTo(0);
	}

	public WaitScreenPage getPage() {
		return myPage;
	}
	
	public ProgressWaitPage getProgressPage() {
		return myProgressPage;
	}

	public Task2 getTask() {
		return myTask;
	}

	/**
	 * Sets visibility and alpha directly without touching the fade callbacks.
	 */
	public void instantFadeIn() {
		setVisible(true);
		setAlpha(1);

	}

	public void instantFadeOut() {
		setVisible(false);
		setAlpha(0);
	}
	

	public boolean isTransparent() {
		return myIsTransparent;
	}
	/**
	 * Returns the progress page, creating it on the first request
	 */
	public ProgressWaitPage requestProgressPage() {
		if (myProgressPage == null) {
			myProgressPage = new ProgressWaitPage(this, myLocationManager);
		}
		return myProgressPage;
	}

	@Override
	public void setAlpha(float alpha) {
		if (DEBUG_TRANSPARENT) {
			alpha = alpha * 0.8f;
		}
		// Transparency is judged after the debug scaling, so with DEBUG_TRANSPARENT on the screen
		// always counts as transparent.
		boolean isTransparent = alpha != 1;
		if (myIsTransparent != isTransparent) {
			myIsTransparent = isTransparent;
			onTransparentChange.dispatch(null);
		}
		super.setAlpha(alpha);
	}
	public void setLocationManager(LocationManager lm) {
		myLocationManager = lm;
	}

	/**
	 * Moves the completion listener to the new page, which must not be null, and attaches it if
	 * the screen is showing.
	 */
	public void setPage(WaitScreenPage page) {
		if (myPage == page) {
			return;
		}
		if (myPage != null) {
			myPage.onCompleteChange.removeListener(onPageCompleteChange);
			if (myPage.isAttached()) {
				myPage.detach();
				removeChild(myPage);
			}
		}
		page.onCompleteChange.add(onPageCompleteChange);
		myPage = page;
		updatePageAttach();		
	}
	
	/**
	 * Moves the finish listener to the new task, tells the page about the old and new tasks, and
	 * recomputes completeness.
	 */
	public void setTask(Task2 task) {
		if (myTask == task) {
			return;
		}
		if (myTask != null) {
			myTask.onFinishSignal.removeListener(onTaskFinish);
		}
	
		Task2 oldTask = myTask;
		myTask = task;
		if (myPage != null) {
			WaitScreenPage page = myPage;
			page.onTaskChange(task, oldTask);
		}
		if (task != null) {
			task.onFinishSignal.add(onTaskFinish);
		}
		validateComplete();
	}

}

/*
 * Slides a display object in from, or out to, whichever edge of a bounds object it is nearest, as
 * a 450 ms animation of x or y. slide picks the edge, positions the target and starts an animator
 * whose end listener clears the playing flag and fires the shared completion event; onComplete and
 * dispatcher are the same signal. Bounds must be set before slide runs on a staged target.
 */
package rs.lib.gl.display;

import app.events.Signal;
import rs.lib.animator.Animator;
import rs.lib.animator.Animator2;
import rs.lib.animator.AnimatorListenerAdapter;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;

public class SlideController {
	public class SlideEvent extends Event {

		public SlideEvent() {
			super("DobSlideController");
		}
	}

	public Signal dispatcher = new Signal();

	/**
	 * Mode 1 slides in to the current position; any other mode animates towards the off-screen
	 * position, and mode 2 also hides the target at the end.
	 */
	private int mode = 1;
	private DisplayObject target;
	private boolean playing = false;
	private Animator2 slideAnimator;
	private SlideEvent event = new SlideEvent();
	private SizedObject bounds;

	public SlideController(DisplayObject param1) {
		super();
		this.target = param1;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void slide() {
		
		if (slideAnimator != null && slideAnimator.isRunning()) {
			slideAnimator.cancel();
		}
		// Off stage nothing moves: completion is signalled at once and playing stays false.
		if (target.getStage() == null) {
			dispatcher.dispatch(event);
			return;
		}
		this.playing = true;
		int side;
		// find the bounds edge closest to the target
		float minDist = target.getX();
		float startVal = target.getX() + DisplayUtil.instance.getObjectWidth(target);
		float dist;
		float endValY = 0;
		// For the left edge the target goes to -(x + width), e.g. x 100 and width 200 give -300,
		// fully left of 0.
		float endVal = 0 - startVal;

		// Edges are tried left, right, top, bottom, and a later one wins only when strictly
		// closer. Example: bounds 800x600, target at 100,50 sized 200x100: left 100, right 500,
		// top 50 wins, bottom 450, so the off-screen y is -150.
		dist = bounds.getWidth() - (target.getX() + DisplayUtil.instance.getObjectWidth(target));
		if (dist < minDist) {
			minDist = dist;
			endVal = bounds.getWidth();
			side = 2;
		} else {
			side = 1;
		}

		dist = target.getY();

		if (dist < minDist) {
			endValY = -(target.getY() + DisplayUtil.instance.getObjectHeight(target));
			minDist = dist;
			side = 3;
		}
		dist = bounds.getHeight() - (target.getY() + DisplayUtil.instance.getObjectHeight(target));
		if (dist < minDist) {
			endValY = bounds.getHeight();
			side = 4;
		}
		boolean horizontal = side == 1 || side == 2;
		if (this.mode == 1) {
			// start outside the bounds and slide back to the current position
			if (horizontal) {
				float current = target.getX();
				target.setX(endVal);
				endVal = current;
			} else {
				float current = target.getY();
				target.setY(endValY);
				endValY = current;
			}
		}
		if (slideAnimator != null) {
			slideAnimator.cancel();
		}
		String property;
		if (horizontal) {
			property = "x";
		} else {
			property = "y";
			endVal = endValY;
		}
		this.slideAnimator = Animator2.ofFloat(this.target, property, new float[0]);
		this.slideAnimator.setDuration(450L);
		this.slideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				playing = false;
				dispatcher.dispatch(event);
				if (mode == 2) {
					target.setVisible(false);
				}
			}
		});
		this.target.setVisible(true);
		this.slideAnimator.setFloatValues(new float[] { endVal });
		this.slideAnimator.start();
	}

	public void setMode(int value) {
		this.mode = value;
	}

	public void setBounds(SizedObject value) {
		this.bounds = value;
	}

	public void stop() {
		// Requires an animator from an earlier slide; calling it before slide or twice in a row
		// throws NullPointerException.
		this.slideAnimator.cancel();
		this.slideAnimator.dispose();
		this.slideAnimator = null;
	}

	public Signal onComplete = dispatcher;
}

/*
 * Shows a tooltip that points at the manager's header button and routes that button's next tap to
 * a guide action. show() hides any guide that is already active, registers this one with the
 * owner, swaps owner.currentRunnable to showRunnable, pauses the owner and attaches stage, layout
 * and size listeners. finish() reverses all of this and dispatches an ActionEvent. A tap on the
 * button finishes with NEXT_RESUME. hide(), a dismissed tooltip or a touch elsewhere on the stage
 * (in STATE_PRESENT) finishes with NEXT_DONE. setText must be called before show() for a tooltip
 * to be built.
 */
package app.stage.screen;

import app.core.DisplayInfo;
import app.events.Signal;
import app.render.RsMotionEvent;
import rs.lib.gl.control.Button2;
import rs.lib.gl.control.Tooltip;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

public class GuideController {
	
	private final GuideManager owner;
	private String text;
	private Tooltip panel;
	private boolean attached;
	public static int STATE_PRESENT = 1;
	/**
	 * Action codes carried by ActionEvent: NEXT_DONE when the guide ends without its action,
	 * NEXT_RESUME after the button action has run.
	 */
	public static int NEXT_DONE = 1;
	public static int NEXT_RESUME = 2;
	public static int STATE_HIDE = 2;
	public Signal<ActionEvent> onStateChange;
	/**
	 * Read only by stageChangeListener: in STATE_PRESENT a touch outside the button ends the
	 * guide, while in STATE_HIDE it only hides the tooltip and does not call finish.
	 */
	public int state = STATE_PRESENT;
	private Runnable customAction;
	
	public static class ActionEvent extends Event {
		public final GuideController guide;
		public final int action;
		public ActionEvent(GuideController guide, int action) {
			super("buttonGuide");
			this.guide = guide;
			this.action = action;
		}
	}
	
	/**
	 * Scratch point that each getGuideRect call reuses and overwrites.
	 */
	private Point2 position = new Point2();
	
	public GuideController(GuideManager owner, Runnable customAction) {
		this.onStateChange = new Signal<ActionEvent>();
		this.owner = owner;
		this.customAction = customAction;
	}

	private Listener<Event> panelDisposedListener = new Listener<Event>() {
		@Override
		public void onEvent(Event error) {
			// Only a dismissed tooltip ends the guide; panel is cleared first so that finish does
			// not dispose it a second time.
			if (panel.dismissed) {
				panel = null;
				hide();
			}
		}
	};

	private Listener<Event> stageChangeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Touches on the guided button itself are ignored here, so the button's click handler
			// can run showRunnable instead.
			if (((RsMotionEvent) e).target == owner.getView()) {
				return;
			}
			Stage stage = owner.getLandscapeView().getStage();
			// The listener detaches itself, so only the first outside touch is handled.
			if (attached) {
				stage.getStageHandle().getEvents().removeListener(stageChangeListener);
				attached = false;
			}
			if (state == STATE_HIDE) {
				panel.setVisible(false);
				return;
			}
			if (state != STATE_PRESENT) throw new RuntimeException("Unexpected action");
			hide();
		}
	};

	/**
	 * Uses position as both the input and the output of localToGlobal at (0,0). If the bottom is
	 * above 0, y becomes -height. If the right edge is left of 0, x becomes -width.
	 */
	private Rectangle getGuideRect() {
		Button2 button = owner.getView();

		position.setX(0);
		position.setY(0);
		Point2 result = position;
		button.localToGlobal(position, result);
		
		Rectangle result2 = new Rectangle(result.getX(), result.getY(), button.getWidth(), button.getHeight());
		if (result2.getY() + result2.getHeight() < 0) {
			result2.setY(0 - result2.getHeight());
		}
		
		if (result2.getX() + result2.getWidth() < 0) {
			result2.setX(0 - result2.getWidth());
		}
		
		return result2;
	}

	private Listener<Event> visibilityListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (panel == null) {
				return;
			}
			// The tooltip is shown only in portrait or when DPI scaling is off; the target rect is
			// recomputed because a size change can move the button.
			boolean visible = panel.getStage().isPortrait() || !DisplayInfo.dpiScalingEnabled;
			panel.setVisible(visible);
			if (visible) {
				Rectangle rect = getGuideRect();
				panel.pointAt(rect);
			}
		}
	};
	
	private Listener<Event> layoutChangeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event ev) {
			if (panel == null) {
				return;
			}
			// A layout pass can move the button, so the tooltip is re-aimed after each one.
			Rectangle rect = getGuideRect();
			panel.pointAt(rect);
		}
	};

	private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (customAction != null) {
                customAction.run();
            } else {
                owner.defaultRunnable.run();
            }
            // The action runs first, then the guide ends and reports NEXT_RESUME.
            finish(NEXT_RESUME);
        }
    };

	
	public void show() {
		// setController throws if a controller is already set; hiding the old guide runs its
		// finish, which clears the slot.
		GuideController currentolder = owner.getController();
		if (currentolder != null) {
			currentolder.hide();
		}
		owner.setController(this);
		// The header button's click listener runs currentRunnable, so the next tap goes to
		// showRunnable until finish restores the default.
		owner.currentRunnable = showRunnable;
        owner.pause();
		
		owner.getLandscapeView().getOnAfterLayout().add(layoutChangeListener);
		
		StageScreen landscapeView = owner.getLandscapeView();
		Stage stage = landscapeView.getStage();
		float scale = stage.getComponentHost().getScale();
		
		// Without text no tooltip is created, but the listeners and pause still apply.
		if (text != null) {
			panel = new Tooltip();
			
			panel.listeners.addOnce(panelDisposedListener);
			// The width cap is scaled; at scale 2 it is 600.
			panel.setMaxWidth(300 * scale);
			panel.setText(LocaleManager.getString(text));
			landscapeView.addChild(panel);

			Rectangle rect = getGuideRect();
        	panel.pointAt(rect);
        	boolean visible = stage.isPortrait() || !DisplayInfo.dpiScalingEnabled;
			panel.fadeTo(visible);
		}
		
		// attached records that stageChangeListener is registered, so that it is removed exactly
		// once, either by finish or by the listener itself.
		attached = true;
		stage.getStageHandle().getEvents().add(stageChangeListener);
		stage.getOnSizeChanged().add(visibilityListener);
	}
	
	private void finish(int state) {	
		// The default tap action is restored before resume ends the highlight.
		owner.currentRunnable = owner.defaultRunnable;
		owner.resume();

        DisplayObject landscape = owner.getLandscapeView();
		if (panel != null) {
			panel.dispose();
		}
		if (attached) {
			landscape.getStage().getStageHandle().getEvents().removeListener(stageChangeListener);
			attached = false;
		}
		owner.getLandscapeView().getOnAfterLayout().removeListener(layoutChangeListener);
		landscape.getStage().getOnSizeChanged().removeListener(visibilityListener);
		
		// The slot is cleared before dispatch, so handlers can show another guide without
		// setController throwing.
		owner.setController(null);
		
		this.onStateChange.dispatch(new ActionEvent(this, state));
	}
	
	public void hide() {
		finish(NEXT_DONE);
	}

	public void setText(String text) {
		this.text = text;
	}

}

/*
 * Tracks which registered control has focus and moves it with the D-pad arrow keys. onKeyEvent
 * accepts only key-down and repeated actions of the four direction keys and hands them to
 * moveFocus. moveFocus compares the focused control with every visible registered control in
 * global coordinates and focuses the one with the smallest gap in the pressed direction.
 * setFocused2 records the new focus and fires the change signal, and a left press with no
 * candidate fires the edge signal.
 */
package rs.lib.gl.control;

import android.view.KeyEvent;

import java.util.ArrayList;

import app.render.RsKeyEvent;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.s.host.EventHolder;

public class FocusManager extends EventHolder {
	private UiControl focused;
	private ArrayList<UiControl> controls = new ArrayList<UiControl>();
	
	public FocusManager(ComponentHost c) {
		super(c);
	}
	
	@Override
	public void dispose() {
		this.controls.clear();
		this.controls = null;
	}
	
	public void onFocusEdge() {
		getOnFocusEdge().dispatch((Event) null);
	}

	public UiControl getFocused() {
		return this.focused;
	}
	
	/**
	 * The old focus is cleared before its setFocused(false) runs, so a call back here with null
	 * from that control returns at once instead of firing a second change.
	 */
	public void setFocused2(UiControl v) {
		if (this.focused == v) return;

		if (this.focused != null) {
			UiControl c = this.focused;
			this.focused = null;
			c.setFocused(false);
		}
		this.focused = v;
		getOnFocusChange().dispatch((Event) null);
	}

	public boolean onKeyEvent(RsKeyEvent e) {
		int keyCode = e.getKeyEvent().getKeyCode();
		int action = e.getKeyEvent().getAction();
		// Key-up and other actions are reported as not handled.
		if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE) {
			return false;
		}

		if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
			return false;
		}

		moveFocus(keyCode);
		return true;
	}

	private void moveFocus(int code) {
		if (this.controls.size() == 0) return;

		// With nothing focused, any arrow key just focuses the first registered control.
		if (this.focused == null) {
			this.controls.get(0).setFocused(true);
			return;
		}

		int dx = 0;
		int dy = 0;
		if (code == KeyEvent.KEYCODE_DPAD_LEFT) dx = -1;
		else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) dx = 1;
		else if (code == KeyEvent.KEYCODE_DPAD_UP) dy = -1;
		else if (code == KeyEvent.KEYCODE_DPAD_DOWN) dy = 1;

		Rectangle parentFocusRect = new Rectangle();
		parentFocusRect.set(0, 0, this.focused.getWidth(), this.focused.getHeight());
		// The focused control's bounds are taken in global coordinates, so controls under
		// different parents can be compared.
		this.focused.rectLocalToGlobal(parentFocusRect, parentFocusRect);
		Point2 center = new Point2();
		Rectangle childFocusRect = new Rectangle();
		UiControl currentChoice = null;
		// A candidate that fits no direction branch keeps this same starting value, is never
		// strictly smaller and so is never chosen.
		float bestMetrics = Long.MAX_VALUE;
		int n = this.controls.size();
		for (int i = 0; i < n; i++) {
			UiControl c = (UiControl) this.controls.get(i);
			// Hidden controls are skipped, and so is any control DisplayUtil reports as a
			// descendant of the focused one.
			if (c.isVisible() && !DisplayUtil.Companion.isDescendantOf(c, this.focused)){
				float metrics = Long.MAX_VALUE;
				childFocusRect.set(0, 0, c.getWidth(), c.getHeight());
				c.rectLocalToGlobal(childFocusRect, childFocusRect);
				// gap between the focused control and the candidate in the pressed direction
				if (dx == 1 && childFocusRect.getX() > parentFocusRect.getX() && childFocusRect.getBottom() > parentFocusRect.getY()){
					// Example for a right press: focused spans x 100 to 200, a candidate starting
					// at x 250 gets 50, and one at 220 gets 20 and wins. A candidate that overlaps
					// gets a negative gap and is preferred.
					metrics = childFocusRect.getX() - parentFocusRect.getRight();
				} else if (dx == -1 && childFocusRect.getRight() < parentFocusRect.getRight()) {
					metrics = parentFocusRect.getX() - childFocusRect.getRight();
				} else if (dy == 1 && childFocusRect.getY() > parentFocusRect.getY()){
					metrics = childFocusRect.getY() - parentFocusRect.getBottom();
				} else if (dy == -1 && childFocusRect.getBottom() < parentFocusRect.getBottom()) {
					metrics = parentFocusRect.getY() - childFocusRect.getBottom();
				}

				// Strict comparison: on equal gaps the control registered earlier wins.
				if (metrics < bestMetrics){
					bestMetrics = metrics;
					currentChoice = c;
				}
			}
		}
		// Only a left press with no candidate fires the edge signal; the other directions simply
		// keep the focus.
		if (currentChoice == null){
			if (code == KeyEvent.KEYCODE_DPAD_LEFT) this.onFocusEdge();
		} else {
			currentChoice.setFocused(true);
		}
	}
	
	public void registerControl(UiControl c, boolean v){
		if (v){
			this.controls.add(c);
		} else {
			this.controls.remove(c);
		}
	}

	public UiControl getFocusedControl() {
		return getFocused();
	}

	public void setFocusedControl(UiControl v) {
		setFocused2(v);
	}

	public void setFocusable(UiControl c, boolean v) {
		registerControl(c, v);
	}

	private final Signal<Event> onFocusEdge = new Signal<Event>();

	public Signal<Event> getOnFocusEdge() {
		return onFocusEdge;
	}

	public Signal<Event> getOnFocusChange() {
		return getChanged();
	}

	/**
	 * Moves the focus as the left arrow key would.
	 */
	public void moveFocusLeft() {
		moveFocus(KeyEvent.KEYCODE_DPAD_LEFT);
	}

	/**
	 * Puts the focus on the first registered control when none has it yet, as the first arrow key
	 * would. May be called from any thread: the focus moves on the controls' thread.
	 */
	public void start() {
		// The list is checked again inside the posted task because focus may have been set
		// meanwhile, or dispose may have nulled the list.
		if (this.controls.isEmpty()) return;
		this.controls.get(0).getThreadController().post(() -> {
			if (this.focused == null && this.controls != null && !this.controls.isEmpty()) {
				this.controls.get(0).setFocused(true);
			}
		});
	}
}

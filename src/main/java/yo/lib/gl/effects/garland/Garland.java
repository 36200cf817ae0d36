/*
 * Drives the lamps of a garland container: every child is a lamp, and updateLamps() rescales each
 * one and sets its colour transform. While playing, ticker frames advance a clock that makes the
 * lamps blink in turn; otherwise the lamps change only on setStyle or updateLight. When a
 * NewYearMonitor is set, it decides whether the container is visible, and the garland re-reads it
 * on each change event. dispose() unsubscribes from both and drops the container, after which
 * updates do nothing.
 */
package yo.lib.gl.effects.garland;

import java.util.List;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;

import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;

/**
 * A string of lamps: every child of the container is a lamp. The garland shows only while the new
 * year monitor wants garlands. The lamps blink one after another: over each period a lamp is off
 * for the first offPhase of its own cycle, which is shifted by frameFraction from lamp to lamp. In
 * the dark the lit lamps glow in the colours of the style; in daylight they take the light's
 * colour transform.
 */
public class Garland {
	private static final int[][] STYLE_COLORS = new int[][] {
		{0xff3030, 0x30ff30, 0x3080ff, 0xffe030},
		{0xffe8b0},
		{0x60a0ff},
		{0xffd040, 0xff4040}
	};

	public float lampScale = 1;
	public float glowAlpha = 1;
	/**
	 * Length of one blink cycle, in milliseconds.
	 */
	public float period = 2000;
	/**
	 * The fraction of each cycle a lamp stays dark, counted from the start of its own cycle.
	 */
	public float offPhase = 0.5f;
	/**
	 * The phase offset from one lamp to the next, as a fraction of the period; 0.25 makes every
	 * fourth lamp blink together.
	 */
	public float frameFraction = 0.25f;

	private DisplayObjectContainer myContainer;
	private Ticker myTicker;
	private NewYearMonitor myNewYearMonitor;
	private boolean myIsPlay = false;
	private int myStyle = 1;
	private long myTime = 0;
	/**
	 * A copy of the last light transform from updateLight, given to lamps that are not glowing.
	 */
	private final float[] myLightCt = ColorMath.createIdentity();
	private boolean myIsColorize = false;

	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			myTime += myTicker.frameDelta;
			updateLamps();
		}
	};

	private final Listener<Event> onGarlandsVisibleChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			updateVisibility();
		}
	};

	public Garland(DisplayObjectContainer container, Ticker ticker) {
		myContainer = container;
		myTicker = ticker;
		updateLamps();
	}

	public void setNewYearMonitor(NewYearMonitor monitor) {
		if (myNewYearMonitor != null) myNewYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		myNewYearMonitor = monitor;
		if (monitor != null) monitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		updateVisibility();
	}

	public void setStyle(int value) {
		myStyle = value;
		updateLamps();
	}

	public int getStyle() {
		return myStyle;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (value) {
			myTicker.onTick.add(onTick);
		} else {
			myTicker.onTick.remove(onTick);
		}
	}

	/**
	 * colorize: the lamps glow, as in the dark.
	 */
	public void updateLight(float[] ct, boolean colorize) {
		// The values are copied rather than the array kept, so later changes to the caller's array
		// don't reach the lamps until the next call.
		System.arraycopy(ct, 0, myLightCt, 0, Math.min(ct.length, myLightCt.length));
		myIsColorize = colorize;
		updateLamps();
	}

	public void dispose() {
		setPlay(false);
		setNewYearMonitor(null);
		myContainer = null;
		myTicker = null;
	}

	private void updateVisibility() {
		if (myContainer == null) return;
		// With no monitor, the garland is always shown.
		myContainer.setVisible(myNewYearMonitor == null || myNewYearMonitor.toShowGarlands());
	}

	/**
	 * True when lamp i is lit at the current time.
	 */
	public boolean isLampOn(int i) {
		// For example, with period 2000 and time 1500, lamp 1 at frameFraction 0.25 gives 0.75 +
		// 0.25 = 1.0, which wraps to 0; that is below offPhase 0.5, so the lamp is off.
		float phase = (myTime / period + i * frameFraction) % 1f;
		return phase >= offPhase;
	}

	private void updateLamps() {
		if (myContainer == null) return;
		List<DisplayObject> lamps = myContainer.getChildren();
		// Styles are numbered from 1; values above the table use the last style, and 0 or below
		// use the first.
		int[] colors = STYLE_COLORS[Math.max(0, Math.min(STYLE_COLORS.length, myStyle) - 1)];
		for (int i = 0; i < lamps.size(); i++) {
			DisplayObject lamp = lamps.get(i);
			lamp.setScaleX(lampScale);
			lamp.setScaleY(lampScale);
			float[] ct = lamp.requestColorTransform();
			// Only lit lamps glow, and only when colorize is on; dark lamps and daylight lamps
			// share the light transform.
			if (myIsColorize && isLampOn(i)) {
				ColorMath.setTint(ct, colors[i % colors.length], glowAlpha);
			} else {
				System.arraycopy(myLightCt, 0, ct, 0, Math.min(ct.length, myLightCt.length));
			}
			lamp.applyColorTransform();
		}
	}
}

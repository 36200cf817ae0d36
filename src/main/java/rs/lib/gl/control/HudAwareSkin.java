/*
 * Drives the color and alpha of a wrapped display object (a new BitmapSprite by default) from
 * explicit values or from style keys read off the stage's ComponentHost, depending on the pressed
 * and dense states. setPressed and updateAppearance resolve a target color and alpha and tween the
 * object toward them. While highlighting, a 16 ms timer instead pulses the object between those
 * base values and the host's "highlightColor" at alpha 0.8. A listener on the host's change signal
 * re-applies the appearance, and it is attached and the timer runs only while the skin is on a
 * stage.
 */
package rs.lib.gl.control;

import app.core.DebugLog;
import app.render.BitmapSprite;
import app.core.color.ColorUtils;
import rs.lib.animator.Ease;
import rs.lib.animator.Tween;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.util.CoreUtils;

public class HudAwareSkin extends SizedObject implements Pressable {
	private String colorStyle;
	private String alphaStyle;
	private Tween alphaAnimation;
	private Tween colorAnimation;
	private Listener<Event> stageListener;
	private boolean pressed;
	private boolean dense;
	private int animationDuration;
	private String pressedAlphaStyle;
	private String pressedColorStyle;
	private int pressedColor;
	private float pressedAlpha;
	private int colorValue;
	private float alphaValue;
	private int currentColor;
	private float alpha;
	/**
	 * Counts style keys that are set; it decides whether the host change listener is needed.
	 */
	private int listenerCount;
	private boolean highlighting;
	private Timer highlightTimer;
	private Listener<Event> tickListener;
	private long highlightStart;
	private long highlightPeriod;
	private float highlightAlpha;
	private int baseColor;
	private DisplayObject target;

	public HudAwareSkin(){
		this(new BitmapSprite());
	}

	public HudAwareSkin(DisplayObject target) {
		this.stageListener = new Listener<Event>() {
			public void onEvent(Event event) {
				HudAwareSkin.this.updateAppearance();
			}
		};
		this.tickListener = new Listener<Event>() {
			public void onEvent(Event event) {
				HudAwareSkin.this.updateHighlight();
			}
		};
		this.pressed = false;
		this.dense = false;
		this.animationDuration = 250;
		// -1 for colors and NaN for alphas mean "not set", so the style keys and defaults are used
		// instead.
		this.pressedColor = -1;
		this.pressedAlpha = Float.NaN;
		this.colorValue = -1;
		this.alphaValue = Float.NaN;
		this.currentColor = 16777215;
		this.alpha = 0;

		this.listenerCount = 0;

		this.highlightStart = 0;
		this.highlightPeriod = 1500;

		this.target = target;
		addChild(target);
	}

	public float getAlphaValue() {
		return this.alphaValue;
	}

	public void setPressedColor(int v) {
		this.pressedColor = v;
	}

	public void setAlphaValue(float v) {
		this.alphaValue = v;
	}

	public void setColorValue(int v) {
		this.colorValue = v;
	}

	public void setPressedAlpha(float v) {
		this.pressedAlpha = v;
	}

	public void setColorStyle(String v) {
		if (CoreUtils.areEqual(this.colorStyle, v)) return;
		if (this.colorStyle == null || v == null) updateStageListeners(v);
		this.colorStyle = v;
	}

	public void setAlphaStyle(String v) {
		if(CoreUtils.areEqual(alphaStyle, v)) return;
		if (this.alphaStyle == null || v == null) updateStageListeners(v);
		this.alphaStyle = v;
	}

	/**
	 * Each style that turns non-null adds one and each that turns null subtracts one. The stage
	 * listener is attached when the count reaches 1 and detached at 0.
	 */
	private void updateStageListeners(String v) {
		this.listenerCount += (v == null)? -1 : 1;
		// Off stage only the count changes; doStageAdded attaches the listener later when the
		// count is nonzero.
		if (getStage() == null) return;
		ComponentHost c = getStage().getComponentHost();
		if (this.listenerCount == 1) {
			c.getOnChange().add(this.stageListener);
		} else if (this.listenerCount == 0) {
			c.getOnChange().remove(this.stageListener);
		}
	}

	@Override
	protected void doDispose() {
		if (this.highlightTimer != null) {
			this.highlightTimer.stop();
			this.highlightTimer = null;
		}

		this.target = null;

		super.doDispose();
	}

	@Override
	protected void doLayout() {
		DisplayUtil.Companion.setSize2(this.target, getWidth(), getHeight());

		// A mirrored target draws to the left of its x, so it is shifted right by its width to
		// stay inside the skin.
		if (this.target.getScaleX() == -1) this.target.setX(DisplayUtil.Companion.getObjectWidth(this.target));
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();

		ComponentHost c = getStage().getComponentHost();
		if (this.listenerCount != 0) c.getOnChange().add(this.stageListener);
		if (this.highlighting) {
			// A highlight started off stage gets its timer started here, and the pulse restarts
			// from full glow.
			this.highlightTimer.start();
			this.highlightStart = System.currentTimeMillis();
		}
		updateAppearance();
	}

	@Override
	public void doStageRemoved() {
		ComponentHost c = getStage().getComponentHost();
		if (this.listenerCount != 0) c.getOnChange().remove(this.stageListener);
		if (this.highlighting) this.highlightTimer.stop();
		super.doStageRemoved();
	}

	@Override
	public void setPressed(boolean boo) {
		if (this.pressed == boo) return;
		this.pressed = boo;
		// Off stage only the flag is stored; doStageAdded applies it through updateAppearance.
		if (getStage() == null) return;

		int destColor = resolveColor();
		float destAlpha = findAlpha();

		// These base values are what updateHighlight pulses from, so a press during a highlight
		// changes the pulse too.
		this.baseColor = destColor;
		this.highlightAlpha = destAlpha;

		if ((this.colorAnimation != null) && (this.colorAnimation.isRunning())) this.colorAnimation.cancel();
		if ((this.alphaAnimation != null) && (this.alphaAnimation.isRunning())) this.alphaAnimation.cancel();

		setTargetAlpha(destAlpha);
		animateColor(destColor);
	}

	/**
	 * Order of lookup: the explicit color, then the style key's host property (-1 when missing or
	 * not an Integer), then 16777215.
	 */
	private int resolveColor() {
		ComponentHost c = getStage().getComponentHost();
		int destColor;
		if (this.pressed) {
			if (this.pressedColor != -1) return this.pressedColor;
            destColor = c.getIntProperty(this.pressedColorStyle);
            if (destColor != -1) return destColor;
            destColor = 16777215;
		} else {
			if (this.colorValue != -1) return this.colorValue;
            destColor = c.getIntProperty(this.colorStyle);
            if (destColor != -1) return destColor;
            destColor = 16777215;
		}
		return destColor;
	}

	private float findAlpha() {
		float destAlpha;
		ComponentHost c = getStage().getComponentHost();
		if (this.pressed) {
			if (!Float.isNaN(this.pressedAlpha)) return this.pressedAlpha;
            // Dense mode replaces the style key with "denseBackgroundAlpha" but never overrides an
            // explicit alpha; with no usable value the alpha falls back to 1.
            if (this.dense) destAlpha = c.getFloatProperty("denseBackgroundAlpha");
			else destAlpha = c.getFloatProperty(this.pressedAlphaStyle);
			if (!Float.isNaN(destAlpha)) return destAlpha;
            destAlpha = 1;
		} else {
			if (!Float.isNaN(this.alphaValue)) return this.alphaValue;
            if (this.dense) destAlpha = c.getFloatProperty("denseBackgroundAlpha");
			else destAlpha = c.getFloatProperty(this.alphaStyle);
			if (!Float.isNaN(destAlpha)) return destAlpha;
            destAlpha = 1;
		}
		return destAlpha;
	}

	public void setTargetAlpha(float v) {
		// Compared with the last requested alpha, not the object's current one, so repeating a
		// request does not restart the tween.
		if (this.alpha == v) return;
		this.alpha = v;
		// The tween is built once and reused; each call only changes its end value and restarts
		// it.
		if (this.alphaAnimation == null) {
			Tween a = Tween.ofFloat(this.target, "alpha");
			a.setTarget(this.target);
			a.setDuration(this.animationDuration);
			this.alphaAnimation = a;
		}

		this.alphaAnimation.setFloatValues(v);
		if (this.alphaAnimation.isRunning()) this.alphaAnimation.cancel();
		this.alphaAnimation.start();
	}

	public void animateColor(int v) {
		if (ControllerRegistry.getCurrentController().getContext() == null) return;

		// currentColor starts at 16777215, so a first request for that color does not tween.
		if (this.currentColor == v) return;
		this.currentColor = v;

		if (this.colorAnimation == null) {
			Tween b = Tween.ofObject(this.target, "color", new Ease());
			b.setTarget(this.target);
			b.setDuration(this.animationDuration);
			this.colorAnimation = b;
		}
		this.colorAnimation.setObjectValues(Integer.valueOf(v));
		if (this.colorAnimation.isRunning()) this.colorAnimation.cancel();
		this.colorAnimation.start();
	}

	public void startHighlight() {
		if (this.highlighting) {
			DebugLog.logSevere("already highlighting");
			return;
		}
		this.highlighting = true;

		if (this.highlightTimer == null) {
			// The timer and its tick listener are created once and reused by later highlights.
			this.highlightTimer = new Timer(16);
			this.highlightTimer.getTickEvent().add(this.tickListener);
		}
		if (getStage() != null) this.highlightTimer.start();
		this.highlightStart = System.currentTimeMillis();
		updateAppearance();
	}

	public boolean isHighlighting() {
		return this.highlighting;
	}

	public void stopHighlight() {
		if (!this.highlighting) {
			DebugLog.logSevere("Not highlighting yet");
			return;
		}
		this.highlighting = false;
		this.highlightTimer.stop();
		updateAppearance();
	}

	public void updateAppearance() {
		if (getStage() == null) return;

		int destColor = resolveColor();
		float destAlpha = findAlpha();
		this.baseColor = destColor;
		this.highlightAlpha = destAlpha;

		if (this.highlighting) {
			updateHighlight();
			return;
		}
		if ((this.colorAnimation != null) && (this.colorAnimation.isRunning())) this.colorAnimation.cancel();
		if ((this.alphaAnimation != null) && (this.alphaAnimation.isRunning())) this.alphaAnimation.cancel();

		// Setting the object directly makes the change immediate; the following calls then bring
		// the cached alpha and currentColor in line so later tweens compare against the right
		// values.
		this.target.setAlpha(destAlpha);
		this.target.setColor(destColor);	

		setTargetAlpha(destAlpha);
		animateColor(destColor);
	}

	private void updateHighlight() {
		int baseColor = this.baseColor;
		float baseAlpha = this.highlightAlpha;

		ComponentHost c = getStage().getComponentHost();
		int glowColor = c.getIntProperty("highlightColor");

		// pulse factor goes 1 -> 0 -> 1 over each highlight period
		long pos = (System.currentTimeMillis() - this.highlightStart) % this.highlightPeriod;
		// Example with the 1500 ms period: 375 ms in gives abs(0.25 - 0.5) * 2 = 0.5, so a base
		// alpha of 0.4 becomes 0.4 + (0.8 - 0.4) * 0.5 = 0.6, with the color halfway to the glow
		// color.
		float k = Math.abs((float)pos / (float)this.highlightPeriod - 0.5F) * 2.0F;
		float glowAlpha = 0.8F;

		int color = ColorUtils.blend(baseColor, glowColor, k);
		float alpha = baseAlpha + (glowAlpha - baseAlpha) * k;

		this.target.setAlpha(alpha);
		this.target.setColor(color);	
	}

	public void setPressedColorStyle(String v) {
		if (CoreUtils.areEqual(this.pressedColorStyle, v)) return;
		if (this.pressedColorStyle == null || v == null) updateStageListeners(v);
		this.pressedColorStyle = v;
	}

	public void setPressedAlphaStyle(String v) {
		if (CoreUtils.areEqual(this.pressedAlphaStyle, v)) return;
		if (this.pressedAlphaStyle == null || v == null) updateStageListeners(v);
		this.pressedAlphaStyle = v;
	}

	public void setDense(boolean v) {
		if (this.dense == v) return;
		this.dense = v;
		// Dense changes which alpha key is read, so the appearance is resolved again at once.
		updateAppearance();
	}

	/**
	 * How strongly the skin reacts when its control overlaps the HUD; 0 turns the reaction off.
	 */
	private float conflictFactor = 1;

	public float getConflictFactor() {
		return this.conflictFactor;
	}

	/**
	 * Over the HUD the skin turns dense, so the control stays readable.
	 */
	public void setConflict(boolean v) {
		// Conflict is shown only through dense mode.
		setDense(v);
	}

	public void setHudConflict(boolean v) {
		setConflict(v);
	}

	public void setColorKey(String v) {
		setColorStyle(v);
	}

	public void setAlphaKey(String v) {
		setAlphaStyle(v);
	}

	/**
	 * The dark keys are the ones read while pressed.
	 */
	public void setDarkColorKey(String v) {
		setPressedColorStyle(v);
	}

	public void setDarkAlphaKey(String v) {
		setPressedAlphaStyle(v);
	}

	public void setColorAlpha(float v) {
		setAlphaValue(v);
	}

	public void show() {
		startHighlight();
	}

	public void hide() {
		stopHighlight();
	}
}

/*
 * Builds the moon from three centred layers taken from a texture atlas: a back disc, a lit body
 * using the last of 16 phase frames, and a MoonShadow made from all 16 frames and drawn 1.1 times
 * larger. setPhase picks the shadow frame, or hides the shadow near full phase. setDarkSideColor
 * tints both the back and the shadow. In debug builds, taps step a debug phase, and the tap
 * listener is attached on add and detached on remove.
 */
package yo.lib.gl.stage.sky.space;

import app.core.render.MoonShadow;
import app.render.RsMotionEvent;
import app.render.TextureRegion;
import app.render.TextureSprite;
import rs.lib.gl.display.TapDetector;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.IntFormatter;

public class Moon extends DisplayObjectContainer {

	private static final int FRAME_COUNT = 16;
	private TextureSprite myBody;
	private TextureSprite myBack;
	private MoonShadow myShadow;
	private TapDetector myTapListener = new TapDetector();
	private float myDebugMoonPhase = 0;

	public Moon(TextureAtlas atlas) {
		
		this.name = "Moon";
		
		if (Debug2.enabled) {
			this.setInteractive(true);
		}
		
		// Frame i comes from the region named "moon_phase_" plus the formatted index.
		TextureRegion frames[] = new TextureRegion[FRAME_COUNT];
		
		for (int i = 0; i < FRAME_COUNT; i++) {
			frames[i] = atlas.getRegion("moon_phase_" + IntFormatter.Companion.format(i));
		}

		{
			this.myBack = new TextureSprite(atlas.getRegion("moon_back"));
			((DisplayObject) this.myBack).name = "back";
			this.myBack.setPivotX(this.myBack.getWidth() / 2);
			this.myBack.setPivotY(this.myBack.getHeight() / 2);
			this.addChild(this.myBack);
		}
		
		{
			this.myBody = new TextureSprite(frames[FRAME_COUNT - 1]);
			((DisplayObject) this.myBody).name = "body";
			this.myBody.setPivotX(this.myBody.getWidth() / 2);
			this.myBody.setPivotY(this.myBody.getHeight() / 2);
			this.myBody.setBlendMode(1);
			this.addChild(this.myBody);
		}
		
		{
			this.myShadow = new MoonShadow(frames);
			((DisplayObject) this.myShadow).name = "shadow";
			this.myShadow.setPivotX(this.myShadow.getWidth() / 2);
			this.myShadow.setPivotY(this.myShadow.getHeight() / 2);
			this.myShadow.setColor(0xffffff);
			this.myShadow.setScaleX(1.1f);
			this.myShadow.setScaleY(1.1f);
			this.addChild(this.myShadow);
		}
	}

	/**
	 * Each tap adds 0.05 to the debug phase and wraps to 0 once it passes 1.02, cycling through
	 * all frames.
	 */
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(RsMotionEvent event) {
			Moon.this.myDebugMoonPhase += 0.05;
			if (Moon.this.myDebugMoonPhase > 1.02) {
				Moon.this.myDebugMoonPhase = 0;
			}
			Moon.this.setPhase(Moon.this.myDebugMoonPhase);
		}
	};

	@Override
	protected void doAdded() {
		super.doAdded();
		if (Debug2.enabled) {
			this.myTapListener.addListener(this, this.onTap);
		}
	}

	@Override
	protected void doRemoved() {
		super.doRemoved();
		if (Debug2.enabled) {
			this.myTapListener.removeListener();
		}
	}

	public TextureSprite getBody() {
		return this.myBody;
	}

	public void setDarkSideColor(int color) {
		this.myBack.setColor(color);
		this.myShadow.setColor(color);
	}

	/**
	 * The index is (int)((1 - phase) * 17) - 1. Phase 0 gives 16, capped to 15; phase 0.5 gives 7.
	 * Phase 0.97 gives -1, which clamps to 0 and hides the shadow because it exceeds 0.95. Phase
	 * 0.95 also clamps to 0 but keeps the shadow.
	 */
	public void setPhase(float phase) {
		int frameIndex = (int) ((1 - phase) * (FRAME_COUNT + 1)) - 1;
		if (frameIndex == FRAME_COUNT)
			frameIndex--;
		boolean haveShadow = true;
		if (frameIndex < 0) {
			frameIndex = 0;
			if (phase > 0.95) {
				haveShadow = false;
			}
		}
		this.myShadow.setVisible(haveShadow);
		if (!haveShadow)
			return;
		this.myShadow.setPhaseIndex(frameIndex);
	}

	public void setShadowRotation(float rad) {
		this.myShadow.setRotation(rad);
	}

}

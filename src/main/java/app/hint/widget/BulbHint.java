/*
 * Makes a light-bulb sprite tinted with a fixed color and pulses its brightness on each frame of
 * the given Ticker while in the glow state. The pulse is added to the frame signal only by
 * setEnabled(true). That call returns at once while enabled is already true, which is the case
 * after construction.
 */
package app.hint.widget;

import app.landscape2.Engine;
import app.render.TextureSprite;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;

public class BulbHint {
	

	private static int STATE_DIM = 1;
	private static int STATE_GLOW = 2;
	public TextureSprite bulbSprite;
	private int state = STATE_DIM;
	private boolean enabled = true;


	private Ticker clock;
	public BulbHint(Ticker clock){
		this.clock = clock;
		
		TextureAtlas atlas = Engine.current().uiAtlas;
		this.bulbSprite = new TextureSprite(atlas.getRegion("idea-bulb"));
		
		this.bulbSprite.setColorLight(0x1577C3);
		this.state = STATE_GLOW;
	}
	
	private Listener<rs.lib.mp.event.Event> colorPulse = new Listener<rs.lib.mp.event.Event>() {

		@Override
		public void onEvent(rs.lib.mp.event.Event e) {
			long dt = BulbHint.this.clock.frameDelta;
			if(BulbHint.this.state == STATE_GLOW){
				// Pulses over a 2 second period
				float glow = (float)(System.currentTimeMillis() % 2000)/2000;
				// This is a triangle wave running from 0.55 at phase 0 down to 0.2 at phase 0.5
				// and back up. For example, 1500 ms gives phase 0.75 and 0.25 × 0.7 + 0.2 = 0.375.
				glow = (float)(Math.abs(glow - 0.5) * 0.7f + 0.2f);
				
				float[] ct = BulbHint.this.bulbSprite.requestColorTransform();
				ColorMath.setMultiplyColor(ct, 0x1577C3, glow);
			
				BulbHint.this.bulbSprite.applyColorTransform();
			}

		}
	};

	
	private void stopPulse(){
		this.clock.frameSignal.removeListener(this.colorPulse);
	}
	private void startPulse(){
		this.clock.frameSignal.add(this.colorPulse);
	}

	public void setEnabled(boolean enabled){
		if(this.enabled == enabled){
			return;
		}
		this.enabled = enabled;
		if(enabled){
			this.startPulse();
		}else{
			this.stopPulse();
		}

		this.bulbSprite.setVisible(enabled);
		
		// Applies one pulse frame right away rather than waiting for the next tick. The handler
		// ignores its event, so null is accepted.
		this.colorPulse.onEvent(null);
		
	}
	
}

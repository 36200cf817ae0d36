/*
 * Wraps one palm container in a VerticalStick for trunk sway, with friction from 4 up to but not
 * including 5 and smoothing 0.9, and a LeafSwayAnimator for its leaves. advance disposes the stick
 * and stops the leaf timer.
 */
package village.landscape;

import rs.lib.gl.stick.VerticalStick;
import rs.lib.mp.display.DisplayObjectContainer;

public class PalmPart {
	private VerticalStick sway;
	private LeafSwayAnimator leaves;

	public PalmPart(DisplayObjectContainer palm) {
		this.sway = new VerticalStick(palm);
		this.sway.setLabel(palm.name);
		float friction = (float) (4 + Math.random());
		this.sway.setFriction(friction);
		this.sway.setSmoothing(0.9f);
		
		this.leaves = new LeafSwayAnimator(palm);
	}

	public void advance() {
		this.sway.dispose();
		this.leaves.stop();
	}

	public LeafSwayAnimator getLeaves() {
		return this.leaves;
	}

	public VerticalStick getSway() {
		return this.sway;
	}
	
}

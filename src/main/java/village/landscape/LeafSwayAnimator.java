/*
 * Rocks the direct children of a container whose names start with "leaf", driven by a Timer built
 * with 25. Each tick advances every leaf's phase by wind * 0.2 degrees in radians and sets its
 * rotation from the sine of that phase scaled by swaySpeed. The timer only runs after
 * setRunning(true); stop also detaches the tick listener.
 */
package village.landscape;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.Timer;

public class LeafSwayAnimator {

    private float wind = 0f;
	private float swaySpeed = 1.0f;
	private LeafNode[] leaves;
	private Timer ticker;

	public LeafSwayAnimator(DisplayObjectContainer leafParent) {
		this.ticker = new Timer(25);
		this.ticker.getTickEvent().add(this.tickListener);

		int n = leafParent.getChildren().size();
		ArrayList<LeafNode> list = new ArrayList<LeafNode>();
		for(int i = 0; i < n; i++) {
			DisplayObject child = leafParent.getChildAt(i);
			boolean isLeaf = child.name.indexOf("leaf") == 0;
			if(isLeaf) {
				LeafNode leaf = new LeafNode(child);
				// Random start phases keep leaves from swinging in step; the whole value from 0 to
				// 360 is later fed to Math.sin as radians.
				leaf.angle = Math.round(Math.random() * 360);
				list.add(leaf);
			}
		}
		this.leaves = list.toArray(new LeafNode[list.size()]);
	}

	public void stop() {
		this.setRunning(false);
		this.ticker.getTickEvent().remove(this.tickListener);
	}

	public void setRunning(boolean value) {
		if(value) {
			this.ticker.start();
		} else {
			this.ticker.stop();
		}
	}

	private Listener<rs.lib.mp.event.Event> tickListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			int n = LeafSwayAnimator.this.leaves.length;
			for (int i = 0; i < n; i++) {
				swayLeaf(LeafSwayAnimator.this.leaves[i]);
			}
		}
	};

	private void swayLeaf(LeafNode leaf) {
		float speed = this.wind * 0.2f;
		leaf.angle += (Math.PI * speed / 180);
		// Peak rotation is swaySpeed * 2 degrees in radians; with swaySpeed 3.2 that is about
		// 0.112.
		leaf.node.setRotation((float) (Math.sin(leaf.angle) * this.swaySpeed * Math.PI / 180 * 2));
	}

	public void setWind(float windSpeed) {
		// An equal value is skipped, so a first call with 0 leaves swaySpeed at its initial 1.0;
		// zero wind also freezes the phase in swayLeaf.
		if (this.wind == windSpeed) return;
		wind = windSpeed;
		float absWind = Math.abs(wind);
		float speed = (float) (absWind * 0.8f);
		// Below an absolute wind of 4 the amplitude is fixed at 3.2, which equals 4 * 0.8, so it
		// never falls under 3.2; a wind of -10 gives 8.
		if (absWind < 4) speed = 3.2f;
		this.swaySpeed = speed;
	}
}

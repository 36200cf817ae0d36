/*
 * Slides a figure horizontally at a fixed speed in pixels per second. It starts fully outside one
 * window edge and finishes once fully outside the other. The sign of speed picks the direction,
 * with positive starting on the left. The figure is added to the parent at start and removed at
 * finish unless the parent was disposed.
 */
package yo.lib.gl.town.house.window;

import app.core.script.Script;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * One shot script
 * moves the object across the window
 * from one side to the other
 */
public class PassThroughScript extends Script {
		
	public PassThroughScript(DisplayObjectContainer parent) {
		myParent = parent;
	}

	private DisplayObject myMc;
	public float left = 0, right = 100;
	public float speed = 1;
	private float myX1 = 0, myX2 = 0, myX = 0;
	private DisplayObjectContainer myParent;
	
	protected void doStart () {
		// The path is widened by half the figure width on each side: left 0, right 100 and width
		// 20 run from -10 to 110.
		myX1 = left - (float)(DisplayUtil.instance.getObjectWidth(myMc))/2;
		myX2 = right + (float)(DisplayUtil.instance.getObjectWidth(myMc))/2;
		myX = (speed > 0)? myX1:myX2;
		myMc.setX(myX);
		myParent.addChild(myMc);
	}
	
	protected void doPlay(boolean value){
		super.doPlay(value);
	}

	protected void doTick (long timeMs) {
		float d = timeMs * speed / 1000f;
		myX = myX + d; //speed is in pxs/sec
		boolean emerged = false;
		// Clamping to the far end puts the final frame exactly on the exit point before finish.
		if (d > 0) {
			if (myX > myX2) {
				myX = myX2;
				emerged = true;
			}
		} else {
			if (myX < myX1) {
				myX = myX1;
				emerged = true;
			}
		}
		myMc.setX(myX);
		if (emerged) {
			finish();
		}
	}		

	
	protected void doFinish() {
		if (myParent.isDisposed()) return;
		myParent.removeChild(myMc);
	}

	public DisplayObject getMc() {
		return myMc;
	}
	public void setMc(DisplayObject value) {
		myMc = value;
	}

}

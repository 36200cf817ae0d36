/*
 * Pairs a container with an optional anchor child, and inserts objects into the container at the
 * anchor's current index or appends them. With no target, add() logs and drops the object.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class TargetAndAnchor {

	public DisplayObjectContainer target;
	public DisplayObject anchor;
	
	public TargetAndAnchor () {
		this(null, null);
	}
	
	public TargetAndAnchor (DisplayObjectContainer target, DisplayObject anchor) {
		this.target = target;
		this.anchor = anchor;
	}

	public void add (DisplayObject displayObject) {
		if (target == null) {
			DebugLog.logSevere("TargetAndAnchor.add(), target missing");
			return;
		}
		
		// -1: no anchor or anchor not found, the object is appended at the end
		int index;
		if (anchor != null) {
			index = target.getChildren().indexOf(anchor);
		} else {
			index = -1;
		}
		if (index == -1) {
			target.addChild(displayObject);
		} else {
			target.addChildAt(displayObject, index);
			
		}
	}
}

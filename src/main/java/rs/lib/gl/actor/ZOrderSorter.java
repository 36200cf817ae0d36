package rs.lib.gl.actor;

import app.core.DebugLog;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class ZOrderSorter {

	// Moves the child with the highest pseudoZ among the remaining ones in front of the current child
	public static void sortChildrenByZ(DisplayObjectContainer container){
		int i = 0, count = container.getChildren().size();
		for (; i < count; i++) {
			DisplayObject cur = container.getChildAt(i);
			float z = cur.pseudoZ;
			// Children with NaN pseudoZ keep their slot and are never moved forward.
			if (Float.isNaN(z)) continue;
			DisplayObject found = null;
			int j;
			// Scans from i itself, but only a strictly greater pseudoZ counts, so found is never
			// cur.
			for (j = i; j < count; j++) {
				DisplayObject child = container.getChildAt(j);
				if (child.pseudoZ > z) {
					found = child;
					z = child.pseudoZ;
				}
			}
			if (found != null) {
				if (found == cur) {
					DebugLog.logSevere("unexpected");
				}
				// Inserting at cur's index pushes cur and later children back by one; count is
				// read once, so this assumes addChildAt moves rather than adds.
				container.addChildAt(found, container.getChildren().indexOf(cur));
			}
		}
	}
}

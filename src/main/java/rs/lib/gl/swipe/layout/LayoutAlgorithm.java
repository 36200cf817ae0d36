/*
 * Contract for positioning a list of display objects within constraints and returning their
 * measured size.
 */
package rs.lib.gl.swipe.layout;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;

public interface LayoutAlgorithm {
	
	LayoutResult layoutCells(ArrayList<DisplayObject> displayObjects, LayoutConstraints atContent, LayoutResult out);
}

/*
 * Combines a back and a front display object into one skin of the same size. Both are stretched to
 * the skin's width and height on layout, and the pressed state is passed on to whichever of them
 * implements Pressable.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.control.Pressable;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObject;

public class DayTileSkin extends SizedObject implements Pressable {

	private DisplayObject myFront;
	private DisplayObject myBack;

	public DayTileSkin(DisplayObject front, DisplayObject back) {
		super();
		myFront = front;
		myBack = back;
		// The back is added first so the front is stacked above it.
		this.addChild(myBack);
		this.addChild(myFront);
	}

	@Override
	protected void doLayout() {
		DisplayUtil.instance.setSize2(myBack, getWidth(), getHeight());
		DisplayUtil.instance.setSize2(myFront, getWidth(), getHeight());
	}

	@Override
	public void setPressed(boolean value) {
		// Parts that are not Pressable simply ignore the pressed state.
		if (myFront instanceof Pressable) {
			((Pressable) myFront).setPressed(value);
		}
		if (myBack instanceof Pressable) {
			((Pressable) myBack).setPressed(value);
		}
	}
}

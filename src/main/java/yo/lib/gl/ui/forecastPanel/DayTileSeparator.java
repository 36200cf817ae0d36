/*
 * Draws the divider between day tiles using only its default skin. Selecting the separator hides
 * it and deselecting shows it again.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.control.SkinnedComponent;
import rs.lib.mp.display.DisplayObject;

public class DayTileSeparator extends SkinnedComponent {
	private boolean myIsSelected;
	public DisplayObject selectedSkin;

	public DayTileSeparator() {
		super(null);
		myIsSelected = false;
	}

	@Override
	protected void doInit() {
		
	}

	@Override
	protected DisplayObject doPickSkin() {
		return this.myDefaultSkin;
	}

	public void setSelected(boolean value) {
		if (myIsSelected == value) {
			return;
		}
		myIsSelected = value;
		// A selected separator is hidden rather than reskinned, since doPickSkin always returns
		// the default skin.
		this.setVisible(!myIsSelected);
		invalidateAll();
	}

}

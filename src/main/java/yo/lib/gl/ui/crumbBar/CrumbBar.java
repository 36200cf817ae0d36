/*
 * Draws a row of small page-indicator sprites, one per item, with the one at the selected index
 * using a separate texture. Setters store the count, textures or index and call invalidate, and
 * doLayout then brings the child sprites into line with that state. The plain sprites are cached
 * in myCrumbs and only added or removed when the count changes. The selected sprite is not in that
 * list; it takes the selected slot in the row. The control's height comes from the selected
 * sprite's height.
 */
package yo.lib.gl.ui.crumbBar;

import java.util.ArrayList;

import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.gl.control.UiControl;

public class CrumbBar extends UiControl {
	private TextureRegion myCrumbTexture;
	private TextureSprite mySelectedCrumb;
	private int myCount = 0;
	private int mySelectedIndex = 0;
	private ArrayList<TextureSprite> myCrumbs = new ArrayList<>();

	public CrumbBar() {
	}

	@Override
	protected void doLayout() {
		float s = getStage().getComponentHost().getScale();
		// Nothing can be built until both textures have been set, so layout is a no-op until then.
		if (myCrumbTexture == null || mySelectedCrumb == null) return;
		float y = 4 * s;
		float gap = 16 * s;
		int n = myCrumbs.size();
		// myCrumbs holds count minus one plain sprites, since the selected slot uses
		// mySelectedCrumb. Surplus sprites are taken off the end and removed from the display
		// list.
		if (myCount != 0 && myCount - 1 < myCrumbs.size()) {
			// Drop the crumbs that exceed the new count
			while (n > myCount - 1) {
				TextureSprite crumb = myCrumbs.remove(n-1);
				n--;
				removeChild(crumb);
			}
		}
		int dots = myCount - 1;
		if (dots <= 0) return;
		if (dots > n) {
			for (int i = n; i < myCount - 1; i++) {
				TextureSprite crumb = new TextureSprite(myCrumbTexture);
				myCrumbs.add(crumb);
				addChild(crumb);
			}
		}
		// An out-of-range selected index leaves the newly created sprites unpositioned and the
		// height unchanged.
		if (mySelectedIndex >= myCount) return;
		if (mySelectedCrumb.parent == null) {
			this.addChild(mySelectedCrumb);
		}
		n = 0;
		for (int i = 0; i < myCount; i++) {
			TextureSprite crumb;
			if (mySelectedIndex == i) {
				crumb = mySelectedCrumb;
			} else {
				crumb = myCrumbs.get(n);
				n++;
			}
			// Centres the row on the control's width. For example, width 100, scale 1 (gap 16),
			// count 3 and 16-pixel crumbs give x = 34, 50 and 66, minus 8 for the half width: 26,
			// 42 and 58.
			float crumbX = (float)Math.floor(getWidth()/2 + (i - myCount/2.0 + 0.5)*gap - crumb.getWidth()/2);
			crumb.setX(crumbX);
			float crumbY = (float)Math.floor(y - crumb.getHeight()/2);
			crumb.setY(crumbY);
		}
		// Height is the 4*s top offset plus the selected crumb's height plus 2 pixels.
		y += mySelectedCrumb.getHeight() + 2;
		setSizeInternal(getWidth(), y, false);
	}
	
	public void setCount(int value) {
		if (myCount == value) return;
		myCount = value;
		invalidate();
	}
	
	public void setCrumbTexture (TextureRegion texture) {
		myCrumbTexture = texture;
		invalidate();
	}
	
	public void setSelectedCrumbTexture(TextureRegion texture) {
		// The old selected sprite is detached here, and doLayout attaches the new one because its
		// parent is still null.
		if (mySelectedCrumb != null) this.removeChild(mySelectedCrumb);
		mySelectedCrumb = new TextureSprite(texture);
		invalidate();
	}
	
	public void setSelectedIndex(int value) {
		if (mySelectedIndex == value)return;
		mySelectedIndex = value;
		invalidate();
	}
}

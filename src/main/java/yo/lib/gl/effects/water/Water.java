/*
 * Builds a water surface from layered children: a colour sheet sized to the bounds on each layout,
 * a reflection container, then the optional wave and moon-glitter sheets. setWaveSheet inserts its
 * sheet right after the reflection, while setMoonWaveSheet appends, so the glitter draws on top.
 * Each setter removes the sheet it replaces and ignores a repeated value.
 */
package yo.lib.gl.effects.water;

import app.render.BitmapSprite;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * A water surface within its bounds: a colour sheet (back vertices 0 and 1, front vertices 2 and
 * 3), a container for the reflection of the landscape, and optional wave sheets for the waves and
 * for the moon or sun glitter, drawn in that order.
 */
public class Water extends SizedObject {
	private final BitmapSprite myColorSheet;
	private final DisplayObjectContainer myReflection;
	private WaveSheet myWaveSheet;
	private WaveSheet myMoonWaveSheet;

	public Water() {
		myColorSheet = new BitmapSprite();
		myColorSheet.name = "colorSheet";
		addChild(myColorSheet);
		myReflection = new DisplayObjectContainer();
		myReflection.name = "reflection";
		addChild(myReflection);
	}

	public BitmapSprite getColorSheet() {
		return myColorSheet;
	}

	public DisplayObjectContainer getReflection() {
		return myReflection;
	}

	public WaveSheet getWaveSheet() {
		return myWaveSheet;
	}

	public void setWaveSheet(WaveSheet sheet) {
		if (myWaveSheet == sheet) return;
		if (myWaveSheet != null) removeChild(myWaveSheet);
		myWaveSheet = sheet;
		// Inserting by position rather than appending keeps the wave sheet beneath a moon sheet
		// that was set first.
		if (sheet != null) addChildAt(sheet, getChildren().indexOf(myReflection) + 1);
	}

	public WaveSheet getMoonWaveSheet() {
		return myMoonWaveSheet;
	}

	public void setMoonWaveSheet(WaveSheet sheet) {
		if (myMoonWaveSheet == sheet) return;
		if (myMoonWaveSheet != null) removeChild(myMoonWaveSheet);
		myMoonWaveSheet = sheet;
		if (sheet != null) addChild(sheet);
	}

	@Override
	protected void doLayout() {
		myColorSheet.setX(0);
		myColorSheet.setY(0);
		myColorSheet.setWidth(getWidth());
		myColorSheet.setHeight(getHeight());
	}
}

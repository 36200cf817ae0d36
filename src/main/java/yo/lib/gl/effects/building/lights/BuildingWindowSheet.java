/*
 * Holds a building's window sprites and, in a parallel list, the room number each window was added
 * under; a window's index is its position in both lists. Windows start hidden, and BuildingLights
 * shows or hides them by index, so visibility means lit. After complete() is called, addWindow
 * throws.
 */
package yo.lib.gl.effects.building.lights;

import java.util.ArrayList;

import app.render.BitmapSprite;

import rs.lib.mp.display.DisplayObjectContainer;

/**
 * The windows of a building: plain rectangles of their lamp colour. Before adding a window the
 * caller counts the room it belongs to in currentRoomCount; complete() ends the building.
 */
public class BuildingWindowSheet extends DisplayObjectContainer {
	public int currentRoomCount = 0;

	private final ArrayList<BitmapSprite> myWindows = new ArrayList<BitmapSprite>();
	private final ArrayList<Integer> myRooms = new ArrayList<Integer>();
	private boolean myIsComplete = false;

	public BuildingWindowSheet() {
	}

	public void addWindow(int color, float x, float y, float width, float height) {
		if (myIsComplete) throw new IllegalStateException("BuildingWindowSheet is complete");
		BitmapSprite window = new BitmapSprite();
		window.setX(x);
		window.setY(y);
		window.setWidth(width);
		window.setHeight(height);
		window.setColor(color);
		window.setVisible(false);
		myWindows.add(window);
		// The room is whatever currentRoomCount holds at this moment, so windows added between two
		// increments share a room and its hours.
		myRooms.add(currentRoomCount);
		addChild(window);
	}

	public void complete() {
		myIsComplete = true;
	}

	public boolean isComplete() {
		return myIsComplete;
	}

	public int getWindowCount() {
		return myWindows.size();
	}

	public int getRoom(int window) {
		return myRooms.get(window);
	}

	public void setWindowLit(int window, boolean lit) {
		myWindows.get(window).setVisible(lit);
	}

	public boolean isWindowLit(int window) {
		return myWindows.get(window).isVisible();
	}
}

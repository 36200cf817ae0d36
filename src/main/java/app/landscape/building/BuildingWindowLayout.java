/*
 * build computes WINDOW_DATA once, when the class loads. It sizes the array from the window
 * counts, then fills it with put, floor by floor and left to right, low house first and then the
 * towers in the order of TOWERS.
 */
package app.landscape.building;

/**
 * The windows of the buildings, four numbers each: x, y, width and height in vector units. The
 * first 21 are the windows of the low house in front, which has lights of its own; then come the
 * grids of the four towers behind it.
 */
public final class BuildingWindowLayout {
	private BuildingWindowLayout() {
	}

	/**
	 * Each tower: left x, top y, columns, floors.
	 */
	private static final int[][] TOWERS = {{40, 520, 6, 14}, {190, 560, 8, 12}, {380, 500, 5, 16}, {520, 580, 7, 11}};
	private static final float WINDOW_WIDTH = 6;
	private static final float WINDOW_HEIGHT = 8;
	private static final float STEP_X = 12;
	private static final float STEP_Y = 14;

	public static final double[] WINDOW_DATA = build();

	private static double[] build() {
		int count = 21;
		// 21 + 84 + 96 + 80 + 77 = 358 windows, so the array holds 1432 numbers.
		for (int[] tower : TOWERS) count += tower[2] * tower[3];
		double[] data = new double[count * 4];
		int i = 0;
		// The low house: 3 floors of 7 windows.
		for (int floor = 0; floor < 3; floor++) {
			for (int column = 0; column < 7; column++) {
				i = put(data, i, 700 + column * STEP_X, 700 + floor * STEP_Y);
			}
		}
		for (int[] tower : TOWERS) {
			for (int floor = 0; floor < tower[3]; floor++) {
				for (int column = 0; column < tower[2]; column++) {
					// Example: column 2 on floor 1 of the first tower gives x = 40 + 2 × 12 = 64
					// and y = 520 + 14 = 534.
					i = put(data, i, tower[0] + column * STEP_X, tower[1] + floor * STEP_Y);
				}
			}
		}
		return data;
	}

	private static int put(double[] data, int i, float x, float y) {
		data[i] = x;
		data[i + 1] = y;
		data[i + 2] = WINDOW_WIDTH;
		data[i + 3] = WINDOW_HEIGHT;
		// The returned index is where the next window's four numbers begin.
		return i + 4;
	}
}

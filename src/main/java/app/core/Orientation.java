/*
 * Maps orientation codes: rotateOrientation swaps 1 with 2 and 3 with 4, others give 0; getSign is
 * -1 for 1 and 3, else 1.
 */
package app.core;

public final class Orientation {
	
	static {
		new Orientation();
	}
	
	private Orientation() {
		// empty
	}
	
	public static final int rotateOrientation(int a) {
		switch(a) {
			case 1:
				return 2;
			case 2:
				return 1;
			case 3:
				return 4;
			case 4:
				return 3;
		}
		return 0;
	}
	
	public static final int getSign(int a) {
		return a != 1?(a != 3?1:-1):-1;
	}

}

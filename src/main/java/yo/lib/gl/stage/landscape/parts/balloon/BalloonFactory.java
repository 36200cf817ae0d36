/*
 * Paints a balloon's body at random. Body cells are children of body_mc named p{row}_{col} on a
 * 5-by-9 grid, and each fill helper walks that grid and skips absent cells. randomiseBalloon first
 * shows the sign layer with 20% chance, then picks a rainbow style (20%), a flag (50%) or a plain
 * style (30%). The stage model is consulted only to choose between flag variants.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.core.DebugLog;
import app.core.color.ColorUtils;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.model.YoStageModel;

public class BalloonFactory {

	/**
	 * When the random flag index equals this value, it is replaced by 4 if the location info
	 * reports isUkraine or the locale contains "uk"; case 4 then becomes twice as likely.
	 */
	private static final int INDEX_RUSSIA = 5;
	private final YoStageModel myStageModel;

	public BalloonFactory(YoStageModel stageModel) {
		myStageModel = stageModel;
	}
	
	/**
	 * A cell gets color1 where the matrix holds 1 and color2 otherwise; the matrix must have at
	 * least 5 rows of 9 entries.
	 */
	private static void fillMatrix(DisplayObjectContainer dobContainer, int[][] colors, int color1, int color2) {
		DisplayObjectContainer body = (DisplayObjectContainer)dobContainer.getChildByName("body_mc");
		for(int i = 0; i < 5; i++) {
			int[] row = colors[i];
			for(int j = 0; j < 9; j++) {
				DisplayObject dob = body.getChildByName("p"+ (i + 1) + "_" + (j + 1));
				if(dob != null)
					dob.setColor(row[j] == 1 ? color1 : color2);
			}
		}
	}
	
	/**
	 * Ones fill row 2 and columns 3 and 4, forming a cross offset to the left.
	 */
	private static final int[][] CROSS = {
		{0, 0, 0, 1, 1, 0, 0, 0, 0},
		{0, 0, 0, 1, 1, 0, 0, 0, 0},
		{1, 1, 1, 1, 1, 1, 1, 1, 1},
		{0, 0, 0, 1, 1, 0, 0, 0, 0},
		{0, 0, 0, 1, 1, 0, 0, 0, 0}
	};
	
	private static final int PASTEL_BLACK = 0x3F3F3F;
	private static final int PASTEL_RED = 0xDC6569;
	private static final int PASTEL_YELLOW = 0xF6EA38;
	private static final int PASTEL_BLUE = 0x1D89D5;
	private static final int PASTEL_GREEN = 0x69B24C;
	private static final int PASTEL_ORANGE = 0xFEAA42;
	private static final int PASTEL_PURPLE = 0x8B75A5;
	private static final int WHITE = 0xFFFFFF;
	
	private static int[] SOLID_COLORS = { 
		PASTEL_BLUE, 
		PASTEL_RED, 
		PASTEL_GREEN, 
		WHITE, 
		PASTEL_PURPLE, 
		PASTEL_ORANGE
	};
	/**
	 * Each element is an int[] pair; paintStripes casts the picked element back to int[].
	 */
	private static Object[] PAIR_PATTERNS = { 
		new int[] { PASTEL_ORANGE, WHITE}, 
		new int[] { PASTEL_GREEN, ColorUtils.shade(PASTEL_GREEN, 0.2f) },
		new int[] { PASTEL_BLUE, ColorUtils.shade(PASTEL_BLUE, 0.2f) }, 
		new int[] { PASTEL_RED, ColorUtils.shade(PASTEL_RED, 0.2f) },
		new int[] { PASTEL_BLUE, PASTEL_RED }, 
		new int[] { PASTEL_RED, WHITE }
	};

	private static void fillRandomCells(DisplayObjectContainer dobContainer, int[] colors) {
		DisplayObjectContainer body = (DisplayObjectContainer)dobContainer.getChildByName("body_mc");
		for(int i = 0; i < 5; i++) {
			for(int j = 0; j < 9; j++) {
				DisplayObject dob = body.getChildByName("p"+ (i + 1) + "_" + (j + 1));
				if(dob != null) {
					// Each cell picks independently; floor(len × random) stays in 0..len-1 because
					// Math.random is below 1.
					double q = Math.random();
					q = colors.length * q;
					q = Math.floor(q);
					dob.setColor(colors[(int)q]);
				}
			}
		}
	}

	private static void fillStripes(DisplayObjectContainer dobContainer, int[] colors, boolean horizontal) {
		fillStripes(dobContainer, colors, horizontal, false);
	}

	private static void fillUsa(DisplayObjectContainer dobContainer) {
		DisplayObjectContainer body = (DisplayObjectContainer)dobContainer.getChildByName("body_mc");
		for(int i = 0; i < 5; i++) {
			for(int j = 0; j < 9; j++) {
				DisplayObject dob = body.getChildByName("p"+ (i + 1) + "_" + (j + 1));
				if(dob != null) {
					int color = 0x0263B4;
					// Rows 0 and 1 take one colour; lower rows alternate two colours, with even
					// columns taking 0xFFFFFF.
					if(i > 1) {
						color = 0xDD2853;
						if(j % 2 == 0)
							color = 0xFFFFFF;
					}
					dob.setColor(color);
				}
			}
		}
	}

	private static void paintRainbowSquares(DisplayObjectContainer balloon) {
		fillRandomCells(balloon, new int[] {PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE});
	}

	private static void paintRainbowStripes(DisplayObjectContainer balloon) {
		boolean vertical = Math.random() < 0.5;
		// The random flag is passed as the horizontal argument, so each orientation has equal
		// chance.
		fillStripes(balloon, new int[] {PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE}, vertical, true);
	}

	private void paintRandomFlag(DisplayObjectContainer dobContainer) {
		double nation = Math.random();
		nation = 9 * nation;
		// Uniform index 0..8, matching the switch cases.
		int i = (int)Math.floor(nation);
		
		if(i == INDEX_RUSSIA) {
			if(myStageModel.getLocation().getInfo().isUkraine())
				i = 4;
			else if(LocaleManager.getLocale().toLowerCase().indexOf("uk") != -1)
				i = 4;
		}

		switch(i) {
			case 0:
				fillStripes(dobContainer, new int[] {PASTEL_RED, PASTEL_RED, WHITE, PASTEL_RED, PASTEL_RED}, true);
				break;
			case 1:
				fillStripes(dobContainer, new int[] {PASTEL_RED, PASTEL_RED, PASTEL_RED, WHITE, WHITE, WHITE, PASTEL_BLUE, PASTEL_BLUE, PASTEL_BLUE}, false);
				break;
			case 2:
				fillStripes(dobContainer, new int[] {PASTEL_BLACK, PASTEL_BLACK, PASTEL_RED, PASTEL_YELLOW, PASTEL_YELLOW}, true);
				break;
			case 3:
				fillStripes(dobContainer, new int[] {PASTEL_GREEN, PASTEL_GREEN, PASTEL_GREEN, WHITE, WHITE, WHITE, PASTEL_RED, PASTEL_RED, PASTEL_RED}, false);
				break;
			case 4:
				fillStripes(dobContainer, new int[] {PASTEL_RED, PASTEL_RED, WHITE, PASTEL_BLUE, PASTEL_BLUE}, true);
				break;
				
			case 5:
				fillStripes(dobContainer, new int[] {WHITE, WHITE, PASTEL_BLUE, PASTEL_RED, PASTEL_RED}, true);
				break;
			case 6:
				fillMatrix(dobContainer, CROSS, PASTEL_YELLOW, PASTEL_BLUE);
				break;
			case 7:
				fillMatrix(dobContainer, CROSS, PASTEL_BLUE, PASTEL_RED);
				break;
			case 8:
				fillUsa(dobContainer);
				break;
			default:
				DebugLog.logSevere("Unexpected balloon flag");
		}
	}

	private static void paintSolid(DisplayObjectContainer balloon) {
		// A one-element array makes every cell the same colour, whatever the orientation.
		fillStripes(balloon, new int[] {RandomUtils.pickFromIntArray(SOLID_COLORS)}, false);
	}

	private static void paintStripes(DisplayObjectContainer balloon) {
		boolean vertical = Math.random() < 0.5;
		fillStripes(balloon, (int[])RandomUtils.pickFromArray(PAIR_PATTERNS), vertical, true);
	}
	
	public void randomiseBalloon(DisplayObjectContainer dobContainer) {
		boolean hasLight = Math.random() < 0.2;
		DisplayObject light = dobContainer.getChildByName("sign_mc");
		light.setVisible(hasLight);

		double rainbow;
		rainbow = (float)Math.random();
		if (rainbow < 0.2) {
			if (Math.random() < 0.5)
				paintRainbowSquares(dobContainer);
			else
				paintRainbowStripes(dobContainer);
		} else if(rainbow < 0.7)
			paintRandomFlag(dobContainer);
		else {
			// Without the sign, count is 1 and styleIndex is always 0, so the style is always
			// stripes; with the sign, stripes and solid each get 50%.
			int count = hasLight ? 2 : 1;
			int styleIndex = 0;
			double q = count;
			q = Math.random() * q;
			q = Math.floor(q);
			styleIndex = (int)q;
			if(styleIndex == 0)
				paintStripes(dobContainer);
			else if(styleIndex == 1)
				paintSolid(dobContainer);
		}
	}
	
	private static void fillStripes(DisplayObjectContainer dobContainer, int[] colors, boolean horizontal, boolean randomOffset) {
		int colorOffset = 0;
		if(randomOffset) {
			double r = Math.random();
			double q = colors.length;
			r *= q;
			r = Math.floor(r);
			colorOffset = (int)r;
		}
		DisplayObjectContainer body = (DisplayObjectContainer)dobContainer.getChildByName("body_mc");
		for(int i = 0; i < 5; i++) {
			for(int j = 0; j < 9; j++) {
				DisplayObject dob = body.getChildByName("p"+ (i + 1) + "_" + (j + 1));
				if(dob != null) {
					// Colour follows the row (0..4) when horizontal, else the column (0..8),
					// rotated by the offset. For example, with a two-colour pair, vertical, offset
					// 1, column 0 gets colors[1], column 1 gets colors[0], and so on.
					int k = horizontal ? i : j;
					dob.setColor(colors[(k + colorOffset) % colors.length]);
				}
			}
		}
	}
}

/*
 * Builds a BuildingLights layer of lit windows for a landscape at distance 1200 and keeps its time
 * and colours in step with the stage model. On attach it creates the lights and hangs them under
 * the "body" child, or under the content container when that child is absent. It then reads the
 * vector scale, and twenty grid methods add rows of randomly coloured windows to the one shared
 * window sheet before the sheet is completed. Moment changes refresh time, location and colours;
 * light-only changes refresh colours alone. Detach removes and disposes the lights.
 */
package app.landscape.newyear;

import app.render.ThreadStage;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class OzerkiBuildingLightsPart extends LandscapePart {

	/**
	 * Created in doAttach and set to null in doDetach; update, updateLight and doPlay dereference
	 * it, so they work only between those two calls.
	 */
	private BuildingLights zh;
	/**
	 * Window sheet belonging to zh; every grid method appends to it, and it is completed once,
	 * after the last grid.
	 */
	private BuildingWindowSheet ws;
	/**
	 * Factor from vector-art units to display units, read in doAttach before any grid runs; every
	 * grid multiplies its constants by it.
	 */
	private float vectorScale;

	/**
	 * Adds a 4-row, 3-column grid. At scale 1 the columns sit at x 16.35, 31.2 and 46.05, and the
	 * rows at y 26.25, 42.25, 58.25 and 74.25.
	 */
	private void addWindowGridOne() {
		int color;
		float shifty = 26.25f;
		float shiftx = 16.35f;
		float spacey = shifty;
		float width = 10.55f;
		float height = 6.45f;
		// left edge of the second column
		float stepx = 31.2f;
		float spacex = 0.f;
		
		// Holds the top of the second row until the lines below turn it into the gap between rows.
		spacey = 42.25f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		stepx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		// Gap between windows: 31.2 − (16.35 + 10.55) = 4.3 at scale 1, so x advances 14.85 per
		// column.
		spacex = stepx - (shiftx + width);
		spacey *= this.vectorScale;
		// 42.25 − (26.25 + 6.45) = 9.55 at scale 1, so y advances height + spacey = 16.0 per row,
		// which is the distance between the tops of the first two rows.
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<4;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				// Incremented once for each window this part adds.
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				// Only the drawn size is rounded up to whole units; x and y keep advancing by the
				// exact scaled width and height.
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds a first block of 3 rows of three pairs, then a second block of 7 rows that starts at
	 * shiftx1 and continues below the first.
	 */
	private void addWindowGridTwo() {
		// Windows stand in pairs, with a wider gap after each pair.
		int color;
		float shifty = 53.35f;
		float shiftx = 605.2f;
		float shiftx1 = 621.7f;
		float shifty1 = 94.85f; 
		
		float spacex = 0.f;
		float spacey = 62.9f;
		float width = 7.575f;
		float height = 4.6f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		shiftx1 *= this.vectorScale;
		shifty1 *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		// 621.7 − (605.2 + 2 × 7.575) = 1.35 at scale 1, so after each pair x lands on the next
		// pair's left edge: 605.2 + 15.15 + 1.35 = 621.7.
		spacex = shiftx1 - (shiftx + 2*width);
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<3;i++) {
			x = shiftx;
			for (int j=0;j<6;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				
				x += width;
				// Adds the gap after the second window of each pair (j = 1, 3, 5), and nowhere
				// else.
				if(((j + 1) % 2) == 0) x+=spacex; 
			}
			y += height+spacey;
		}
		
		int maxj = 4;
		// the second block goes on below the first one and narrows to one pair from its fourth row
		for (int i=0;i<7;i++) {
			x = shiftx1;
			for (int j=0;j<maxj;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				
				x += width;
				if(((j + 1) % 2) == 0) x+=spacex; 
			}
			y += height+spacey;
			// The first row of this block lies at y 82.0 at scale 1, straight after the first
			// block; the next row jumps to shifty1, 94.85, instead of the 91.55 a normal step
			// would give.
			if(i == 0) y = shifty1;
			// shiftx1 was already scaled above, so the new value is scaled here directly. 621.7 +
			// 2 × 7.575 + 1.35 = 638.2, so the single remaining pair lines up with the right-hand
			// pair of the rows above.
			if (i==2) {shiftx1= 638.2f*this.vectorScale;maxj=2;}
			
		}
	}

	/**
	 * Adds 8 rows of 5 windows. spacex stays 0, so the windows in a row touch; rows repeat every
	 * 77.05 − 69.45 = 7.6 units at scale 1.
	 */
	private void addWindowGridThree() {
		int color;
		float shifty = 69.45f;
		float shiftx = 665.05f;
		float spacey = shifty;
		float width = 9.74f;
		float height = 5.58f;
		float spacex = 0.f;
		
		spacey = 77.05f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<8;i++) {
			x = shiftx;
			for (int j=0;j<5;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 6 rows of 3 windows. At scale 1, stepx gives a gap of 765.5 − (746.8 + 13.3) = 5.4, and
	 * stepy gives a row step of 40.95 − 29.5 = 11.45.
	 */
	private void addWindowGridFour() {
		int color;
		float shiftx = 746.8f;
		float shifty = 29.5f; 
		
		float width = 13.3f;
		float height = 4.6f;
		float stepx = 765.5f;
		float spacex=0.f;
		float stepy = 40.95f;
		float spacey = 0.f;
				
		shifty *= vectorScale;
		shiftx *= vectorScale;
		stepx *= vectorScale;
		width *= vectorScale;
		height *= vectorScale;
		spacex = stepx - (shiftx + width);
		spacey = stepy*vectorScale;
		spacey = spacey - (shifty + height);
				
		float x;
		float y = shifty;
		for (int i=0;i<6;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 8 rows of 5 touching windows at x 811.45; rows repeat every 56.1 − 48.5 = 7.6 units at
	 * scale 1.
	 */
	private void addWindowGridFive() {
		int color;
		float shifty = 48.5f;
		float shiftx = 811.45f;
		float spacey = shifty;
		float width = 11.96f;
		float height = 5.58f;
		float spacex = 0.f;
		
		spacey = 56.1f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<8;i++) {
			x = shiftx;
			for (int j=0;j<5;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 8 rows of 5 touching windows at x 906.95; rows repeat every 56.7 − 50.15 = 6.55 units
	 * at scale 1.
	 */
	private void addWindowGridSix() {
		int color;
		float shifty = 50.15f;
		float shiftx = 906.95f;
		float spacey = shifty;
		float width = 8.76f;
		float height = 3.15f;
		float spacex = 0.f;
		
		spacey = 56.7f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<8;i++) {
			x = shiftx;
			for (int j=0;j<5;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 6 rows of 4 touching windows at x 959.25; rows repeat every 27.8 − 16.45 = 11.35 units
	 * at scale 1.
	 */
	private void addWindowGridSeven() {
		int color;
		float shifty = 16.45f;
		float shiftx = 959.25f;
		float spacey = shifty;
		float width = 8.6375f;
		float height = 5.45f;
		float spacex = 0.f;
		
		spacey = 27.8f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<6;i++) {
			x = shiftx;
			for (int j=0;j<4;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Matches grid seven in every value but x, which starts at 1002.80.
	 */
	private void addWindowGridEight() {
		int color;
		float shifty = 16.45f;
		float shiftx = 1002.80f;
		float spacey = shifty;
		float width = 8.6375f;
		float height = 5.45f;
		float spacex = 0.f;
		
		spacey = 27.8f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<6;i++) {
			x = shiftx;
			for (int j=0;j<4;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 4 rows of 3 windows. At scale 1 the column gap is 1058.55 − (1043.7 + 10.55) = 4.3 and
	 * the row step is 73.7 − 57.7 = 16.0.
	 */
	private void addWindowGridNine() {
		int color;
		float shifty = 57.7f;
		float shiftx = 1043.7f;
		float spacey = shifty;
		float width = 10.55f;
		float height = 6.45f;
		float stepx = 1058.55f;
		float spacex = 0.f;
		
		spacey = 73.7f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		stepx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacex = stepx - (shiftx + width);
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<4;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 6 rows of 3 windows. At scale 1 the column gap is 1111.85 − (1102.55 + 6.65) = 2.65 and
	 * the row step is 43.15 − 29.75 = 13.4.
	 */
	private void addWindowGridTen() {
		int color;
		float shifty = 29.75f;
		float shiftx = 1102.55f;
		float spacey = shifty;
		float stepx = 1111.85f;
		
		float width = 6.65f;
		float height = 5.4f;
		
		float spacex = 0.f;
		
		spacey = 43.15f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		stepx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacex = stepx - (shiftx + width);
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<6;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 4 rows of 2 touching windows at x 1133.2; rows repeat every 64.5 − 55.55 = 8.95 units
	 * at scale 1.
	 */
	private void addWindowGridEleven() {
		int color;
		float shifty = 55.55f;
		float shiftx = 1133.2f;
		float spacey = shifty;
		float width = 9.95f;
		float height = 4.3f;
		float spacex = 0.f;
		
		spacey = 64.5f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<4;i++) {
			x = shiftx;
			for (int j=0;j<2;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 4 rows of 3 touching windows at x 62.0; rows repeat every 61.8 − 52.25 = 9.55 units at
	 * scale 1.
	 */
	private void addWindowGridTwelve() {
		int color;
		float shifty = 52.25f;
		float shiftx = 62.0f;
		float spacey = shifty;
		float width = 8.766666f;
		float height = 4.6f;
		float spacex = 0.f;
		
		spacey = 61.8f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<4;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}

	/**
	 * Adds 5 rows of 3 windows. At scale 1 the column gap is 1178.25 − (1166.35 + 8.45) = 3.45 and
	 * the row step is 40.9 − 29.45 = 11.45.
	 */
	private void addWindowGridThirteen() {
		int color;
		float shifty = 29.45f;
		float shiftx = 1166.35f;
		float spacey = shifty;
		float width = 8.45f;
		float height = 4.6f;
		float stepx = 1178.25f;
		float spacex = 0.f;
		
		spacey = 40.9f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		stepx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacex = stepx - (shiftx + width);
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<5;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 4 rows of 2 touching windows at x 94.25; rows repeat every 71.55 − 64.3 = 7.25 units at
	 * scale 1.
	 */
	private void addWindowGridFourteen() {
		int color;
		float shifty = 64.3f;
		float shiftx = 94.25f;
		float spacey = shifty;
		float width = 7.4f;
		float height = 3.95f;
		float spacex = 0.f;
		
		spacey = 71.55f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<4;i++) {
			x = shiftx;
			for (int j=0;j<2;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 6 rows of 3 windows. At scale 1 the column gap is 143.75 − (131.4 + 8.75) = 3.6 and the
	 * row step is 29.6 − 15.25 = 14.35.
	 */
	private void addWindowGridFifteen() {
		int color;
		float shifty = 15.25f;
		float shiftx = 131.4f;
		float spacey = shifty;
		float width = 8.75f;
		float height = 5.8f;
		float stepx = 143.75f;
		float spacex = 0.f;
		
		spacey = 29.6f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		stepx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacex = stepx - (shiftx + width);
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<6;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 5 rows of 3 touching windows at x 171.9; rows repeat every 52.4 − 42.85 = 9.55 units at
	 * scale 1.
	 */
	private void addWindowGridSixteen() {
		int color;
		float shifty = 42.85f;
		float shiftx = 171.9f;
		float spacey = shifty;
		float width = 8.783334f;
		float height = 4.6f;
		float spacex = 0.f;
		
		spacey = 52.4f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<5;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 16 rows of 5 touching windows, 80 in all, the largest grid; rows repeat every 34.15 −
	 * 28.15 = 6.0 units at scale 1.
	 */
	private void addWindowGridSeventeen() {
		int color;
		float shifty = 28.15f;
		float shiftx = 292.35f;
		float spacey = shifty;
		float width = 7.25f;
		float height = 3.3f;
		float spacex = 0.f;
		
		spacey = 34.15f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<16;i++) {
			x = shiftx;
			for (int j=0;j<5;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 7 rows of 3 touching windows at x 432.9; rows repeat every 37.6 − 28.5 = 9.1 units at
	 * scale 1.
	 */
	private void addWindowGridEighteen() {
		int color;
		float shifty = 28.5f;
		float shiftx = 432.9f;
		float spacey = shifty;
		float width = 8.766666f;
		float height = 4.6f;
		float spacex = 0.f;
		
		spacey = 37.6f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<7;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 4 rows of 3 touching windows at x 472.95; rows repeat every 53.15 − 45.55 = 7.6 units
	 * at scale 1.
	 */
	private void addWindowGridNineteen() {
		int color;
		float shifty = 45.55f;
		float shiftx = 472.95f;
		float spacey = shifty;
		float width = 8.316667f;
		float height = 5.58f;
		float spacex = 0.f;
		
		spacey = 53.15f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<4;i++) {
			x = shiftx;
			for (int j=0;j<3;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				x += width+spacex;
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Adds 3 rows of two pairs. At scale 1 the rows repeat every 58.4 − 48.9 = 9.5 units.
	 */
	private void addWindowGridTwenty() {
		int color;
		float shifty = 48.9f;
		float shiftx = 572.65f;
		float spacey = shifty;
		float width = 7.575f;
		float height = 4.55f;
		float spacex = 0.f;
		
		spacey = 58.4f;
		// For now this is the unscaled left edge of the second pair; the lines below turn it into
		// the gap.
		spacex = 589.15f;
		
		shifty *= this.vectorScale;
		shiftx *= this.vectorScale;
		width *= this.vectorScale;
		height *= this.vectorScale;
		// 589.15 − (572.65 + 2 × 7.575) = 1.35 at scale 1, so the second pair starts exactly at
		// 589.15.
		spacex = spacex * this.vectorScale - (shiftx + 2*width);
		spacey *= this.vectorScale;
		spacey = spacey - (shifty + height);
		
		float x;
		float y = shifty;
		for (int i=0;i<3;i++) {
			x = shiftx;
			for (int j=0;j<4;j++) {
				ws.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
				ws.addWindow(color, x, y, (float)Math.ceil(width), (float)Math.ceil(height));
				
				x += width;
				// With four windows per row, the gap goes only after the second window, between
				// the two pairs.
				if(j == 1) x+=spacex; 
			}
			y += height+spacey;
		}
	}
	
	/**
	 * Passes the current moment and location info to the lights, then recolours; a moment change
	 * sends it here.
	 */
	private void update() {
		zh.setMoment(stageModel.moment);
		zh.setLocationInfo(stageModel.getLocation().getInfo());
		updateLight();
	}

	/**
	 * Tints the landscape for distance 1200 and passes the "light" transform to the building
	 * lights.
	 */
	private void updateLight() {
		DisplayObjectContainer landsc = getContentContainer();
		// Without a "body_mc" child the whole content container is tinted.
		DisplayObject body = landsc;
		DisplayObject f = landsc.getChildByName("body_mc");
		if (f != null) {
			DisplayObject snow = landsc.getChildByName("snow_mc");
			if (snow != null) {
				// Snow is looked for only when "body_mc" exists, and is tinted with the "snow"
				// variant.
				setDistanceColorTransform(snow, 1200, "snow");
			}
			body = f;
		}
		setDistanceColorTransform(body, 1200);
		// The shared air-transform array is passed to findColorTransform with the "light" variant
		// before the lights receive it.
		float[] ct = ThreadStage.Companion.getInstance().getAirTransform();
		stageModel.findColorTransform(ct, 1200, "light");
		zh.updateAirColorTransform(ct);
	}

	@Override
	protected void doAttach() {
		// 467 goes to the BuildingLights constructor as given.
		zh = new BuildingLights(467);
		ws = zh.windowSheet;
		 
		zh.name = "Ozerki";

        DisplayObject target = (DisplayObject)getContentContainer().getChildByName("body");
		// Without a "body" child the lights hang directly on the content container.
		if (target == null) target = getContentContainer();
		DisplayObjectContainer parent = (DisplayObjectContainer)target;
		parent.addChild(zh);

        // Must be read before the grid calls, because every grid multiplies its constants by
        // vectorScale.
        vectorScale = getVectorScale();

		addWindowGridOne();
		addWindowGridTwelve();
		addWindowGridFourteen();
		addWindowGridFifteen();
		addWindowGridSixteen();
		addWindowGridSeventeen();
		addWindowGridEighteen();
		addWindowGridNineteen();
		addWindowGridTwenty();
		addWindowGridTwo();
		addWindowGridThree();
		addWindowGridFour();
		addWindowGridFive();
		addWindowGridSix();
		addWindowGridSeven();
		addWindowGridEight();
		addWindowGridNine();
		addWindowGridTen();
		addWindowGridEleven();
		addWindowGridThirteen();
		// Called once, after the last grid has added its windows and before update sets the
		// moment.
		ws.complete();
		update();
	}
	
	public OzerkiBuildingLightsPart(String landscapeId) {
		super(landscapeId);
		// Parallax distance and colour distance both match the 1200 used by updateLight.
		setParallaxDistance(1200);
		setDistance(1200);
	}

	@Override
	protected void doDetach() {
		// zh is removed from the parent it was given in doAttach, disposed, then cleared, so a
		// later doAttach builds a fresh set of windows.
		zh.parent.removeChild(zh);
		zh.dispose();
		zh = null;
	}
	
	@Override
	protected void doPlay(boolean flag) {
		// Starts or stops the building lights, following the part's play state.
		zh.setPlay(flag);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		
		// && binds tighter than ||, so a full change, or a moment delta that flags its moment,
		// triggers the full update; a change that only flags light recolours alone.
		if(delta.all || delta.momentModelDelta != null && delta.momentModelDelta.moment) {
			 update();
		}
		else if(delta.light) updateLight();
	}
}

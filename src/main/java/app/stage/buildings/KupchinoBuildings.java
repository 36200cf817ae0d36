/*
 * Builds a landscape part that adds a BuildingLights layer to its content and fills it with a grid
 * of small window rectangles. Each room is a pair of windows that share one random distant-window
 * color. On attach, twelve row builders place their grids on the layer's window sheet, the sheet
 * is completed, and the stage model's moment, location info and distance color transforms are
 * pushed into the lights and the content. Later stage model changes refresh either everything or
 * only the light, and detach removes and disposes the layer. The parallax distance 1500 is reused
 * for every color transform lookup.
 */
package app.stage.buildings;

import app.render.ThreadStage;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.LocationInfo;

public class KupchinoBuildings extends LandscapePart {

    /**
     * Created in doAttach and set to null in doDetach, so every other method that dereferences it
     * works only while the part is attached.
     */
    private BuildingLights lights;
    /**
     * Shortcut to lights.windowSheet, taken in doAttach; the row builders write into it before
     * complete() is called.
     */
    private BuildingWindowSheet windowSheet;

    public KupchinoBuildings() {
        super("kupchino_mc");
        setParallaxDistance(1500);
    }

	/**
	 * 21 rows of 3 rooms from (308.9, 35.9), in vector units scaled by k; the last room in a row
	 * gets only its left window, so a row has 5 windows and the block has 105 windows in 63 rooms.
	 * With k = 1, rooms step 9 right ((3.5 + 1) * 2) and rows step 4.1 down (2 + 2.1).
	 */
	private void addWindowRowsA () {
		float k = getVectorScale();
		float y = 35.9f * k;
		float ww = 3.5f * k;
		float wh = 2f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 21; i++) {
			float x = 308.9f * k;
			for (int j = 0; j < 3; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                // Unlike most builders here, width and height are passed without rounding.
                windowSheet.addWindow(color, x, y, ww, wh);
				if (j != 2) {
                    windowSheet.addWindow(color, x + ww + m, y, ww, wh);
				}
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 16 rows of 9 rooms from (1058.95, 152), with the last room single, giving 17 windows per row
	 * and 272 in all. Sizes are rounded up with Math.ceil while positions keep the fractional
	 * step, so with k = 1 a window is 4 by 2 on a 4.5 horizontal pitch.
	 */
	private void addWindowRowsB () {
		float k = getVectorScale();
		float y = 152f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 16; i++) {
			float x = 1058.95f * k;
			for (int j = 0; j < 9; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				if (j != 8) {
                    windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				}
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * Each of 35 rows has 5 wide rooms followed by 5 narrow ones, so 20 windows per row and 700 in
	 * total. Narrow window widths and gaps are two fifths of the wide ones: with k = 1, ww1 = 1.4
	 * and m1 = 0.4.
	 */
	private void addWindowRowsC () {
		float k = getVectorScale();
		float y = 24.55f * k;
		float ww1 = 3.5f * k * 2 / 5;
		float wh = 1.5f * k;
		float ww2 = 3.5f * k;
		float m1 = 1f * k * 2 / 5;
		float m2 = 1f * k;
		float m3 = 2.1f * k;
		for (int i = 0; i < 35; i++) {
			float x1 = 0;
			float x2 = 1003f * k;
			// A float counter that still runs 0 through 4, like an int would.
			for (float j = 0; j < 5; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww2), (float) Math.ceil(wh));
                windowSheet.addWindow(color, x2 + ww2 + m2, y, (float) Math.ceil(ww2), (float) Math.ceil(wh));
				x2 += (ww2 + m2) * 2;
			}
			// narrower windows continue to the right of the wide ones
			x2 += m2;
			// x1 is reset to 0 at the top of every row and only counts the 5 narrow rooms;
			// positions come from x2.
			for (; x1 < 5; x1++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww1), (float) Math.ceil(wh));
                windowSheet.addWindow(color, x2 + ww1 + m1, y, (float) Math.ceil(ww1), (float) Math.ceil(wh));
				x2 += (ww1 + m1) * 2;
			}
			// Rows step 1.5 + 2.1 = 3.6 with k = 1.
			y += wh + m3;
		}
	}

	/**
	 * 15 rows of 4 full two-window rooms from (1136.95, 160), giving 120 windows.
	 */
	private void addWindowRowsD () {
		float k = getVectorScale();
		float y = 160f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 15; i++) {
			float x = 1136.95f * k;
			for (int j = 0; j < 4; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 22 rows of 6 rooms from (1190.8, 138.4), with the sixth room single, giving 11 windows per
	 * row and 242 in all.
	 */
	private void addWindowRowsE () {
		float k = getVectorScale();
		float y = 138.4f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 22; i++) {
			float x = 1190.8f * k;
			for (int j = 0; j < 6; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				if (j != 5) {
                    windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				}
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 21 rows of 3 full rooms from (1245.15, 149.7), giving 126 windows.
	 */
	private void addWindowRowsF () {
		float k = getVectorScale();
		float y = 149.7f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 21; i++) {
			float x = 1245.15f * k;
			for (int j = 0; j < 3; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 12 rows of 3 rooms from (458.05, 76.65), with the last room single, giving 60 windows.
	 * Counting the room before picking its color gives the same result as the order used
	 * elsewhere.
	 */
	private void addWindowRowsG () {
		float k = getVectorScale();
		float y = 76.65f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 12; i++) {
			float x = 458.05f * k;
			for (int j = 0; j < 3; j++) {
				windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				if (j != 2) {
                    windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				}
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 5 rows of 6 full rooms from (774.1, 131.85); only the height is rounded up, and the width
	 * stays at ww.
	 */
	private void addWindowRowsH () {
		float k = getVectorScale();
		float y = 131.85f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 5; i++) {
			float x = 774.1f * k;
			for (int j = 0; j < 6; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, ww, (float) Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, ww, (float) Math.ceil(wh));
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 18 rows of 2 rooms from (951.4, 123.5), with the second room single, giving 3 windows per
	 * row and 54 in all; the width is not rounded.
	 */
	private void addWindowRowsI () {
		float k = getVectorScale();
		float y = 123.5f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 18; i++) {
			float x = 951.4f * k;
			for (int j = 0; j < 2; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, ww, (float) Math.ceil(wh));
				if (j != 1) {
                    windowSheet.addWindow(color, x + ww + m, y, ww, (float)Math.ceil(wh));
				}
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 21 rows with one two-window room each, from (965.6, 114.55); the inner loop runs exactly
	 * once.
	 */
	private void addWindowRowsJ () {
		float k = getVectorScale();
		float y = 114.55f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 21; i++) {
			float x = 965.6f * k;
			for (int j = 0; j < 1; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 10 rows of 3 full rooms from (975.9, 114.55), starting at the same height as the previous
	 * block.
	 */
	private void addWindowRowsK () {
		float k = getVectorScale();
		float y = 114.55f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 10; i++) {
			float x = 975.9f * k;
			for (int j = 0; j < 3; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

	/**
	 * 16 rows of 9 full rooms from (975.8, 152), with the same starting height and row pitch as
	 * addWindowRowsB.
	 */
	private void addWindowRowsL () {
		float k = getVectorScale();
		float y = 152f * k;
		float ww = 3.5f * k;
		float wh = 1.5f * k;
		float m = 1f * k;
		float m2 = 2.1f * k;
		for (int i = 0; i < 16; i++) {
			float x = 975.8f * k;
			for (int j = 0; j < 9; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += (ww + m) * 2;
			}
			y += wh + m2;
		}
	}

    /**
     * A full refresh: passes the current moment and location info to the lights, then recomputes
     * all colors through updateLight.
     */
    private void update() {
        lights.setMoment(stageModel.moment);

        LocationInfo info = stageModel.getLocation().getInfo();
        lights.setLocationInfo(info);

        updateLight();
    }

    /**
     * If the content has a body_mc child, the distance fog goes onto it and any snow_mc child gets
     * its own "snow" transform; otherwise the whole content container is tinted. The lights then
     * receive the "light" transform for distance 1500, written into the array from ThreadStage's
     * getTempColorTransform.
     */
    private void updateLight() {
        DisplayObjectContainer dob = getContentContainer();
        DisplayObject dofogBody = dob;
        DisplayObject body = dob.getChildByName("body_mc");
        if (body != null) {
            dofogBody = body;
            DisplayObject snow = dob.getChildByName("snow_mc");
            if (snow != null) setDistanceColorTransform(snow, 1500, "snow");
        }

        setDistanceColorTransform(dofogBody, 1500f);

        float[] ct = ThreadStage.Companion.get().getTempColorTransform();
        stageModel.findColorTransform(ct, 1500f, "light");
        lights.updateAirColorTransform(ct);
    }

    /**
     * Order matters: all row builders fill the sheet before complete(), and update() runs last so
     * the newly built lights start with the current moment and colors.
     */
    @Override
    protected void doAttach() {
        lights = new BuildingLights(2154);
        lights.name = "Kupchino";
        getContentContainer().addChild(lights);
        windowSheet = lights.windowSheet;
        windowSheet.name = lights.name;

		addWindowRowsA();
		addWindowRowsG();
		addWindowRowsH();
		addWindowRowsI();
		addWindowRowsJ();
		addWindowRowsK();
		addWindowRowsL();
		addWindowRowsB();
		addWindowRowsC();
		addWindowRowsD();
		addWindowRowsE();
		addWindowRowsF();

        windowSheet.complete();

        update();
    }

    /**
     * Removes and disposes the lights and clears both fields, so the next doAttach builds a fresh
     * set of windows.
     */
    @Override
    protected void doDetach() {
        getContentContainer().removeChild(lights);
        lights.dispose();
        lights = null;
        windowSheet = null;
    }

    @Override
    protected void doPlay(boolean play) {
        // Uses the lights created in doAttach; the field is null before attach and after detach.
        lights.setPlay(play);
    }
    
    /**
     * When delta.all is set it returns after update(), which already includes updateLight;
     * otherwise only a light change recolors, and other changes are ignored here.
     */
    @Override
    protected void doStageModelChange(final YoStageModelDelta delta) {
        if (delta.all) {
            update();
            return;
        }
        if (delta.light) {
            updateLight();
        }
    }
}

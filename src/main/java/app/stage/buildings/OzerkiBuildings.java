/*
 * Builds a landscape part that adds a BuildingLights layer to its content and fills its window
 * sheet from four row builders, pairing windows into rooms that share a random distant-window
 * color. On attach, the rows are placed, complete() is called, the sheet takes the layer's name,
 * and update() pushes the moment, location info and distance color transforms. Stage model changes
 * refresh everything or only the light, and detach removes and disposes the layer. The parallax
 * distance of 1000 is reused for each color transform lookup.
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

public class OzerkiBuildings extends LandscapePart {

    private BuildingLights lights;
    private BuildingWindowSheet windowSheet;

    public OzerkiBuildings() {
        super("ozerki_mc");
        setParallaxDistance(1000);
    }

    /**
     * 12 rows of 2 full rooms from (308.9, 90), giving 48 windows in 24 rooms. With k = 1, windows
     * round up to 5 by 3, rooms step 2 * (4.5 + 1) = 11 and rows step 2.5 + 2.4 = 4.9.
     */
    private void addWindowRowsA() {
        float k = getVectorScale();
        float y = 90f * k;
        float ww = 4.5f * k;
        float wh = 2.5f * k;
        float m = 1f * k;
        float m2 = 2.4f * k;

        for (int i = 0; i < 12; i++) {
            float x = 308.9f * k;
            for (int j = 0; j < 2; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, (float) Math.ceil(ww), (float) Math.ceil(wh));

                x += 2 * (ww + m);
            }
            y += wh + m2;
        }
    }

    /**
     * 8 rows of 3 full rooms from (453.95, 90.5), with rows stepping 2.7 + 2.1 = 4.8 at k = 1,
     * giving 48 windows.
     */
    private void addWindowRowsB() {
        float k = getVectorScale();
        float y = 90.5f * k;
        float ww = 4.5f * k;
        float wh = 2.7f * k;
        float m = 1f * k;
        float m2 = 2.1f * k;
        for (int i = 0; i < 8; i++) {
            float x = 453.95f * k;
            for (int j = 0; j < 3; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                windowSheet.addWindow(color, x + ww + m, y, (float) Math.ceil(ww), (float) Math.ceil(wh));

                x += 2 * (ww + m);
            }
            y += wh + m2;
        }
    }

    /**
     * 19 rows of 3 rooms from (496, 36.6); the third room gets only its left window, so a row has
     * 5 windows and the block 95.
     */
    private void addWindowRowsC() {
        float k = getVectorScale();
        float y = 36.6f * k;
        float ww = 4.5f * k;
        float wh = 2.7f * k;
        float m = 1f * k;
        float m2 = 2.1f * k;
        for (int i = 0; i < 19; i++) {
            float x = 496f * k;
            for (int j = 0; j < 3; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float) Math.ceil(ww), (float) Math.ceil(wh));

                if (j != 2) {
                    windowSheet.addWindow(color, x + ww + m, y, (float) Math.ceil(ww), (float) Math.ceil(wh));

                }
                x += 2 * (ww + m);
            }
            y += wh + m2;
        }
    }

    /**
     * 10 rows of 6 rooms from (767.3, 116.6), with the sixth room single, giving 11 windows per
     * row and 110 in all.
     */
    private void addWindowRowsD() {
        float k = getVectorScale();
        float y = 116.6f * k;
        float ww = 4.5f * k;
        float wh = 2.7f * k;
        float m = 1f * k;
        float m2 = 2.1f * k;
        for (int i = 0; i < 10; i++) {
            float x = 767.3f * k;
            for (int j = 0; j < 6; j++) {
                int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.currentRoomCount++;

                windowSheet.addWindow(color, x, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                if (j != 5) {
                    windowSheet.addWindow(color, x + ww + m, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                }
                x += 2 * (ww + m);
            }
            y += wh + m2;
        }

    }

    private void update() {
        lights.setMoment(stageModel.moment);

        LocationInfo info = stageModel.getLocation().getInfo();
        lights.setLocationInfo(info);

        updateLight();
    }

    /**
     * Tints body_mc and snow_mc separately when body_mc exists, else the whole content, then hands
     * the lights the "light" transform for distance 1000.
     */
    private void updateLight() {
        DisplayObjectContainer dob = getContentContainer();
        DisplayObject dofogBody = dob;
        DisplayObject body = dob.getChildByName("body_mc");
        if (body != null) {
            dofogBody = body;
            DisplayObject snow = dob.getChildByName("snow_mc");
            if (snow != null) setDistanceColorTransform(snow, 1000, "snow");
        }

        setDistanceColorTransform(dofogBody, 1000f);

        float[] ct = ThreadStage.Companion.get().getTempColorTransform();
        stageModel.findColorTransform(ct, 1000f, "light");
        lights.updateAirColorTransform(ct);
    }

    /**
     * The sheet is taken before the rows are added, its name is copied only after complete(), and
     * update() runs last so the lights start with the current state.
     */
    @Override
    protected void doAttach() {
        lights = new BuildingLights(302);
        windowSheet = lights.windowSheet;
        lights.name = "Ozerki";
        getContentContainer().addChild(lights);

        addWindowRowsA();
        addWindowRowsB();
        addWindowRowsC();
        addWindowRowsD();
        windowSheet.complete();
        windowSheet.name = lights.name;

        update();
    }

    @Override
    protected void doDetach() {
        getContentContainer().removeChild(lights);
        lights.dispose();
        lights = null;
        windowSheet = null;
    }

    @Override
    protected void doPlay(boolean play) {
        lights.setPlay(play);
    }
    
    /**
     * When delta.all is set, update() covers the light refresh too, so it returns early; otherwise
     * only a light change recolors.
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

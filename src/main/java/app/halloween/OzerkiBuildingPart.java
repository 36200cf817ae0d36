/*
 * Draws the lit windows of a distant building facade. On attach it creates a BuildingLights object
 * and fills its window sheet block by block with randomly coloured windows placed in vector-scaled
 * coordinates. It then completes the sheet and syncs it with the stage model. Every facade method
 * shares the same scale field and window sheet, so doAttach must set both before calling them and
 * must call complete only after the last one. Later changes to the stage model either redo the
 * full update of moment, location and lighting, or recompute only the color transforms when just
 * the light changed.
 */
package app.halloween;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.color.ColorMath;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class OzerkiBuildingPart extends LandscapePart {
	/**
	 * Created in doAttach and set to null in doDetach, so it is usable only between the two.
	 */
	private BuildingLights buildingLights;
    /**
     * The sheet owned by buildingLights; every facade method adds its windows to it.
     */
    private BuildingWindowSheet windowSheet;
	/**
	 * Reused buffer for the "light" color transform, filled in updateLight before it is handed to
	 * the lights.
	 */
	private float[] colorTransform = ColorMath.instance.createIdentity();
	/**
	 * Vector scale read in doAttach. Every coordinate below is multiplied by it, so it must be set
	 * before any facade method runs; its default of zero would collapse all windows to the origin.
	 */
	private float scale;

	public OzerkiBuildingPart () {
		super("ozerki");
        setDistance(1200);
	}

    /**
     * Adds two grids: 3 rows of 2 windows on the left, then 3 rows of 3 on the right. Each gap is
     * the second window's coordinate minus the end of the first, so the stride equals that
     * coordinate minus the first one. At scale 1 the left gap is 24 - (8.3 + 14.45) = 1.25, and
     * the columns sit at x 8.3 and 24.
     */
    private void addFacadeWindowsA() {
        float windowWidth = 14.45f * scale;
        float windowHeight = 6.9f * scale;

        float leftX = 1f * 8.3f * scale;
        float leftY = 1f * 41.1f * scale;
        float horizontalDistance = 1f * 24 * scale;
        float verticalDistance = 1f * 56.1f * scale;

        float rightX = 1f * 44.7f * scale;
        float rightY = 1f * 45.75f * scale;
        float horDist = 1f * 60.25f * scale;
        float vertDist = 1f * 61.75f * scale;

        float horizontalGap = horizontalDistance - (leftX + windowWidth);
        // Row stride is 56.1 - 41.1 = 15 times scale, which places the left rows at y 41.1, 56.1
        // and 71.1.
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<3; i++) {
            float x = leftX;
            for(int j=0; j<2; j++) {
                // Each window also counts as one room on the sheet.
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                // Size is rounded up to whole units, while x and y advance by the unrounded width
                // and height, so rounding does not accumulate across a row.
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }

        windowWidth = 14.3f * scale;
        windowHeight = 7.8f * scale;

        // The right grid uses the same stride rule: at scale 1 its columns fall at 44.7, 60.25 and
        // 75.8 and its rows at 45.75, 61.75 and 77.75.
        horizontalGap = horDist - (rightX + windowWidth);
        verticalGap = vertDist - (rightY + windowHeight);

        y = rightY;
        for(int i=0; i<3; i++) {
            float x = rightX;
            for(int j=0; j<3; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }
    }

    /**
     * Lays 5 rows of 10 windows with no horizontal gap, each one tenth of the 95.95 span wide, so
     * a row is one continuous 95.95-wide strip; the row stride is 55.05 - 40.05 = 15.
     */
    private void addFacadeWindowsB() {
        float horDist = 1f * 95.95f * scale;
        float windowWidth = horDist / 10;
        float windowHeight = 1f * 6.95f * scale;

        float leftX = 1f * 199.65f * scale;
        float leftY = 1f * 40.05f * scale;

        float verticalDistance = 1f * 55.05f * scale;

        float horizontalGap = 0;
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<5; i++) {
            float x = leftX;
            for(int j=0; j<10; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
            // After the second and third rows one extra unit is added without being multiplied by
            // scale, so at scale 1 the rows sit at 40.05, 55.05, 71.05, 87.05 and 102.05.
            if (i == 1) {
                y += 1f;
            }
            if (i == 2) {
                y += 1f;
            }
        }
    }

    /**
     * Lays 3 rows of 8 touching windows, each 67.65 / 8 = 8.45625 wide at scale 1, with rows 40.05
     * - 25.05 = 15 apart.
     */
    private void addFacadeWindowsC() {
        float horDist = 1f * 67.65f * scale;
        float windowWidth = horDist / 8;
        float windowHeight = 1f * 6.65f * scale;

        float leftX = 1f * 323f * scale;
        float leftY = 1f * 25.05f * scale;

        float verticalDistance = 1f * 40.05f * scale;

        float horizontalGap = 0;
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<3; i++) {
            float x = leftX;
            for(int j=0; j<8; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }
    }

    /**
     * Each of the 2 rows, 14 apart, holds one window at 506.45 and then 3 touching windows from
     * 525.65, all 9.65 wide.
     */
    private void addFacadeWindowsD() {
        float horDist = 1f * 9.65f * scale;
        float windowWidth = horDist / 1;
        float windowHeight = 1f * 6f * scale;

        float leftX = 1f * 506.45f * scale;
        float leftY = 1f * 20.5f * scale;

        float verticalDistance = 1f * 34.5f * scale;

        float horizontalGap = 0;
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<2; i++) {
            float x = leftX;
            for(int j=0; j<1; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            // Resets x to the start of the second group, discarding where the first loop stopped.
            x = 1f * 525.65f * scale;
            for(int j=0; j<3; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }
    }

    /**
     * Lays 3 rows of 12 touching windows, 91.5 / 12 = 7.625 wide, with rows 21 - 6 = 15 apart.
     */
    private void addFacadeWindowsE() {
        float horDist = 1f * 91.5f * scale;
        float windowWidth = horDist / 12;
        float windowHeight = 1f * 7.65f * scale;

        float leftX = 1f * 568.75f * scale;
        float leftY = 1f * 6f * scale;

        float verticalDistance = 1f * 21f * scale;

        float horizontalGap = 0;
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<3; i++) {
            float x = leftX;
            for(int j=0; j<12; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }
    }

    /**
     * Lays 4 rows of 2 windows 22.3 wide; the column stride is 756.5 - 725.1 = 31.4 and the row
     * stride is 61.7 - 46.7 = 15.
     */
    private void addFacadeWindowsF() {
        float horDist = 1f * 22.3f * scale;
        float windowWidth = horDist / 1;
        float windowHeight = 1f * 6.5f * scale;

        float leftX = 1f * 725.1f * scale;
        float leftY = 1f * 46.7f * scale;

        float horizontalDistance = 1f * 756.5f * scale;
        float verticalDistance = 1f * 61.7f * scale;

        float horizontalGap = horizontalDistance - (leftX + windowWidth);
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<4; i++) {
            float x = leftX;
            for(int j=0; j<2; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }
    }

    /**
     * Lays two grids. The first has 4 rows of 3 windows 14.2 wide, with column stride 1024.8 -
     * 1009.35 = 15.45 and row stride 12. The second has 2 rows of 2 windows 12.9 wide, with column
     * stride 14.05 and row stride 12.
     */
    private void addFacadeWindowsG() {
        float horDist = 1f * 14.2f * scale;
        float windowWidth = horDist / 1;
        float windowHeight = 1f * 6.1f * scale;

        float leftX = 1f * 1009.35f * scale;
        float leftY = 1f * 54.45f * scale;

        float horizontalDistance = 1f * 1024.8f * scale;
        float verticalDistance = 1f * 66.45f * scale;

        float horizontalGap = horizontalDistance - (leftX + windowWidth);
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<4; i++) {
            float x = leftX;
            for(int j=0; j<3; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }

        // Every local is reassigned for the second grid, so none of the first grid's values carry
        // over.
        horDist = 1f * 12.9f * scale;
        windowWidth = horDist / 1;
        windowHeight = 1f * 6.0f * scale;

        leftX = 1f * 1063.95f * scale;
        leftY = 1f * 49.7f * scale;

        horizontalDistance = 1f * 1078.0f * scale;
        verticalDistance = 1f * 61.7f * scale;

        horizontalGap = horizontalDistance - (leftX + windowWidth);
        verticalGap = verticalDistance - (leftY + windowHeight);

        y = leftY;
        for(int i=0; i<2; i++) {
            float x = leftX;
            for(int j=0; j<2; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }
    }

    /**
     * Lays 6 rows of 8 touching windows, 55.7 / 8 = 6.9625 wide, with rows 54.3 - 40.3 = 14 apart.
     */
    private void addFacadeWindowsH() {
        float horDist = 1f * 55.7f * scale;
        float windowWidth = horDist / 8;
        float windowHeight = 1f * 7.05f * scale;

        float leftX = 1f * 1142.9f * scale;
        float leftY = 1f * 40.3f * scale;

        float verticalDistance = 1f * 54.3f * scale;

        float horizontalGap = 0;
        float verticalGap = verticalDistance - (leftY + windowHeight);

        float y = leftY;
        for(int i=0; i<6; i++) {
            float x = leftX;
            for(int j=0; j<8; j++) {
                windowSheet.currentRoomCount++;
                int wc = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(wc, x, y, (float) Math.ceil(windowWidth), (float) Math.ceil(windowHeight));
                x += windowWidth + horizontalGap;
            }
            y += windowHeight + verticalGap;
        }
    }

    /**
     * Pushes the current moment and location info into the lights, then refreshes colors; it runs
     * on attach and whenever the whole stage model changes.
     */
    private void update () {
        buildingLights.setMoment(stageModel.moment);
		buildingLights.setLocationInfo(stageModel.getLocation().getInfo());
		updateLight();
    }
	
	/**
	 * When a content container exists, its "body" child is tinted instead of the part's own
	 * display object, and a "snow" child, if present, gets the snow transform. The light transform
	 * is then looked up into the shared buffer and passed to the lights as their air color
	 * transform.
	 */
	private void updateLight() {
		DisplayObject dob = this.dob;
		DisplayObjectContainer c = getContentContainer();
		if (c != null) {
			dob = c.getChildByName("body");
			DisplayObject snow = c.getChildByName("snow");
        	if (snow != null) {
				setDistanceColorTransform(snow, 1200, "snow");
			}
		}

        setDistanceColorTransform(dob, 1200);
        float[] ct = colorTransform;
        stageModel.findColorTransform(ct, 1200, "light");
        buildingLights.updateAirColorTransform(ct);
	}

	@Override
	protected void doAttach() {
        // The windows added below number 15 + 50 + 24 + 8 + 36 + 8 + 16 + 48 = 205, the count
        // passed here.
        buildingLights = new BuildingLights(205);
        windowSheet = buildingLights.windowSheet;
        buildingLights.name = "ozerki_lights";
        getContentContainer().addChild(buildingLights);
		// Read before the facade methods, which all multiply by it.
		scale = getVectorScale();
        addFacadeWindowsA();
        addFacadeWindowsB();
        addFacadeWindowsC();
        addFacadeWindowsD();
        addFacadeWindowsE();
        addFacadeWindowsF();
        addFacadeWindowsG();
        addFacadeWindowsH();

        // Called once, after the last window is added and before update.
        windowSheet.complete();

        update();
    }

    @Override
    protected void doDetach () {
        // Removes and drops the lights, then disposes the part's display object. doPlay and the
        // update methods use buildingLights, so they apply only while attached.
        getContentContainer().removeChild(buildingLights);
        buildingLights = null;
        dob.dispose();
        dob = null;
    }

    @Override
    protected void doPlay (boolean play) {
        buildingLights.setPlay(play);
    }

    @Override
    protected void doStageModelChange (YoStageModelDelta delta) {
        // A full change also refreshes moment and location, while a light-only change just
        // recomputes the color transforms.
        if (delta.all) {
            update();
        } else {
            if (delta.light) {
				updateLight();
            }
        }
    }



}

/*
 * Builds a lit downtown skyline. On attach, four buildings get window grids in code, and their
 * extra lights, snow layers and one tappable neon sign are collected into lists. update passes the
 * model's moment, location and play state into each building's lights, then retints. updateLight
 * applies the air tint to building bodies, the "light" tint to windows, light layers and neon, and
 * the "snow" tint to snow layers. Detach disposes the buildings and replaces all four lists, so a
 * later attach starts empty.
 */
package app.stage.buildings;

import java.util.ArrayList;

import app.render.DisplayUtil;
import app.render.TextureSprite;
import app.render.ThreadStage;
import app.util.DeviceUtils;

import rs.lib.gl.display.TapDetector;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.building.Building;
import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class DowntownPart extends LandscapePart {

    // Opens a link when the neon sign is tapped
    private TapDetector.TapHandler neonLink = event -> DeviceUtils.openUrl("http://skyview.example?ref=airport_neon");

	private ArrayList<Building> buildings;
	private ArrayList<DisplayObject> lights;
	private ArrayList<DisplayObject> neonSigns;
	private ArrayList<DisplayObject> snowLayers;
	/**
	 * A single detector is shared by neon registration and unregisterNeon, which removes its
	 * listener.
	 */
	private TapDetector clickHandler = new TapDetector();

	public DowntownPart() {
		super("downtown_mc");

		// This is the same 1000 that updateLight passes to findColorTransform for the air tint.
		setParallaxDistance(1000);

		buildings = new ArrayList<Building>();
		lights = new ArrayList<DisplayObject>();
		neonSigns = new ArrayList<DisplayObject>();
		snowLayers = new ArrayList<DisplayObject>();
	}

	/**
	 * 23 floors of ten rooms each. Nine rooms have two windows and the last has one, giving 230
	 * rooms and 23 × 19 = 437 windows.
	 */
	private void buildDowntown4() {

		DisplayObject building = getContentContainer().getChildByName("b4_mc");
		if (building instanceof DisplayObjectContainer) {
			DisplayObjectContainer mc = (DisplayObjectContainer)building;
			registerNeon((DisplayObjectContainer)mc.getChildByName("neon_mc"));
			DisplayObject lights_mc = mc.getChildByName("lights_mc");
			if (lights_mc != null) this.lights.add(lights_mc);

			// building is reassigned to the body, so the Building wraps the body rather than the
			// container, and snow is collected only when a body exists.
			building = mc.getChildByName("body_mc");
			if (building != null) {
				DisplayObject snow = mc.getChildByName("snow_mc");
				if (snow != null) this.snowLayers.add(snow);
			}
		}

		float scale = getVectorScale();

		BuildingLights buildingLights = new BuildingLights(438);
		BuildingWindowSheet pad = buildingLights.windowSheet;

		pad.name = buildingLights.name = "Downtown 4";
		buildingLights.type = 2;

		Building building1 = new Building(building, buildingLights);
		// Floors start at y 20.45 and step by 8.55 units, all multiplied by the vector scale.
		float width = 4.45f * scale;
		float duskWidth = 4.65f * scale;
		float y = 20.45f * scale;
		int n = 23;
		// Both windows of a room share one random business color, so a room lights up as a unit.
		for (int i = 0; i < n; i++) {
			pad.currentRoomCount++;
			int color = BlFactory.randomiseBusinessWindowColor();
			float x = 2.7f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.85f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 14.4f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.85f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 26.05f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.85f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 37.7f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.85f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 49.35f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.85f * scale;
			// The fifth room's second window is narrower, 2.65 units instead of 4.45.
			pad.addWindow(color, x, y, 2.65f * scale, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 59.45f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			// From the sixth room onward, the gap within a pair drops from 5.85 to 5.15 units.
			x += 5.15f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 70.1f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.15f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 80.8f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.15f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 91.5f * scale;
			pad.addWindow(color, x, y, width, duskWidth);
			x += 5.15f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			pad.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 102.15f * scale;
			pad.addWindow(color, x, y, width, duskWidth);

			// After floors 19 and 21 the step shrinks by 1.5, so the next floor sits 7.05 rather
			// than 8.55 units higher.
			if (i == 19 || i == 21) y -= 1.5f * scale;
			y += 8.55f * scale;
		}

		addBuilding(building1);
	}

	/**
	 * 26 floors. Floors 0 to 23 have four rooms (6 + 2 + 2 + 1 windows) and the top two floors
	 * have two (6 + 2), for 100 rooms and 280 windows.
	 */
	private void buildDowntown5() {
		DisplayObject building = getContentContainer().getChildByName("b5_mc");
		if (building instanceof DisplayObjectContainer) {
			DisplayObjectContainer mc = (DisplayObjectContainer)building;
			building = mc.getChildByName("body_mc");
			if (building != null) {
				// Lights and snow layers are collected only when the body exists.
				DisplayObject lights_mc = mc.getChildByName("lights_mc");
				if (lights_mc != null) this.lights.add(lights_mc);

				DisplayObject snow_mc = mc.getChildByName("snow_mc");
				if (snow_mc != null) this.snowLayers.add(snow_mc);
			}
		}

		float scale = getVectorScale();

		BuildingLights buildingLights = new BuildingLights(283);
		BuildingWindowSheet pad = buildingLights.windowSheet;

		pad.name = buildingLights.name = "Downtown 5";
		buildingLights.type = 2;

		Building building1 = new Building(building, buildingLights);

		float width = 11.45f * scale;
		float duskWidth = 7.25f * scale;
		// duskWidth is the narrow window width, duskHeight the height of every window here, and
		// width the wide window width.
		float duskHeight = 4.65f * scale;
		float y = 43.7f * scale;
		int n = 26;
		for (int i = 0; i < n; i++) {

			int color = BlFactory.randomiseBusinessWindowColor();
			pad.currentRoomCount++;
			float x = 0;
			for (int j = 0; j < 5; j++) {
				// Five narrow windows 8.95 apart, so x runs 1.9, 10.85, 19.8, 28.75, 37.7 before
				// scaling; the wide sixth window belongs to the same room.
				pad.addWindow(color, 1.9f * scale + x, y, duskWidth, duskHeight);
				x += 8.95f * scale;
			}
			x = 46.649998f * scale;
			pad.addWindow(color, x, y, width, duskHeight);

			color = BlFactory.randomiseBusinessWindowColor();
			pad.currentRoomCount++;
			x = 61.65f * scale;
			pad.addWindow(color, x, y, width, duskHeight);
			x = 74.7f * scale;
			pad.addWindow(color, x, y, width, duskHeight);

			// The two right-hand rooms stop after floor 23, so the top two floors end at x 74.7.
			if (i < 24) {
				color = BlFactory.randomiseBusinessWindowColor();
				pad.currentRoomCount++;
				x = 87.75f * scale;
				pad.addWindow(color, x, y, width, duskHeight);
				x = 100.8f * scale;
				pad.addWindow(color, x, y, width, duskHeight);

				color = BlFactory.randomiseBusinessWindowColor();
				pad.currentRoomCount++;
				x = 113.85f * scale;
				pad.addWindow(color, x, y, width, duskHeight);
			}

			// scale * 7.0 is a double; the compound assignment narrows it back to float.
			y += scale * 7.0;
		}

		addBuilding(building1);
	}

	/**
	 * 11 floors that mix living and duty colors. Floor 0 has six rooms (8 windows), and later
	 * floors add three more rooms past x 141.9 (12 windows).
	 */
	private void buildDowntown6() {
		DisplayObject building = getContentContainer().getChildByName("b6_mc");
		if (building instanceof DisplayObjectContainer) {
			DisplayObjectContainer mc = (DisplayObjectContainer)building;
			DisplayObject body = mc.getChildByName("body_mc");
			if (body != null) {
                DisplayObject snow_mc = mc.getChildByName("snow_mc");
                if(snow_mc != null) {
                    this.snowLayers.add(snow_mc);
                }
                building = body;
            }
        }

		float scale = getVectorScale();

		BuildingLights buildingLights = new BuildingLights(129);
		BuildingWindowSheet pad = buildingLights.windowSheet;

		pad.name = buildingLights.name = "Downtown 6";
		buildingLights.type = 2;

		Building buildingInstance = new Building(building, buildingLights);

		float width = 2.9f * scale;
		float wideWidth = 4.05f * scale;
		float firstHeight = 9.4f * scale;
		float duskHeight = 4.65f * scale;
		float y = 7.05f * scale;
		int n = 11;
		for (int i = 0; i < n; i++) {

			// Only floor 0 uses the taller 9.4-unit window height.
			float h = i == 0 ? firstHeight : duskHeight;

			int color;
			pad.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			pad.addWindow(color, 4.45f * scale, y, width, h);
			pad.addWindow(color, 11.1f * scale, y, width, h);

			pad.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			pad.addWindow(color, 18.45f * scale, y, width, h);

			pad.currentRoomCount++;
			color = BlFactory.randomiseDutyWindowColor();
			pad.addWindow(color, 31.05f * scale, y, width, h);

			pad.currentRoomCount++;
			color = BlFactory.randomiseDutyWindowColor();
			pad.addWindow(color, 76.35f * scale, y, wideWidth, h);

			pad.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			pad.addWindow(color, 93.95f * scale, y, wideWidth, h);

			pad.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			pad.addWindow(color, 104.25f * scale, y, wideWidth, h);
			pad.addWindow(color, 113.55f * scale, y, wideWidth, h);

			if (i != 0) {
				pad.currentRoomCount++;
				color = BlFactory.randomiseLivingWindowColor();
				pad.addWindow(color, 141.9f * scale, y, wideWidth, h);

				pad.currentRoomCount++;
				color = BlFactory.randomiseLivingWindowColor();
				pad.addWindow(color, 151 * scale, y, wideWidth, h);
				pad.addWindow(color, 159.25f * scale, y, wideWidth, h);

				pad.currentRoomCount++;
				color = BlFactory.randomiseDutyWindowColor();
				pad.addWindow(color, 170.75f * scale, y, wideWidth, h);
			}

			// After floor 0 at 7.05, y jumps straight to 21.65, and later floors add 9.95 each;
			// for example, floor 2 sits at 31.6.
			y += ((float)scale) * 9.95f;
			if (i == 0) {
				y = ((float)scale) * 21.65f;
			}
		}

		addBuilding(buildingInstance);
	}

	/**
	 * 23 floors of eleven single-window rooms, each with its own business color: four narrow
	 * windows 10.2 apart from x 3.45, then seven wider ones 10.849998 apart from 49.75. That gives
	 * 253 rooms, with floors 7 units apart from 14.3.
	 */
	private void buildDowntown7() {
		DisplayObject building = getContentContainer().getChildByName("b7_mc");
		if (building instanceof DisplayObjectContainer) {
			DisplayObjectContainer mc = (DisplayObjectContainer)building;
			// The cast throws ClassCastException if body_mc is not a TextureSprite.
			TextureSprite body = (TextureSprite)mc.getChildByName("body_mc");
			if (body != null) {
				DisplayObject lights_mc = mc.getChildByName("lights_mc");
				if (lights_mc != null) this.lights.add(lights_mc);

				DisplayObject snow_mc = mc.getChildByName("snow_mc");
				if (snow_mc != null) this.snowLayers.add(snow_mc);
				building = body;
			}
		}

		float scale = getVectorScale();

		BuildingLights buildingLights = new BuildingLights(254);
		BuildingWindowSheet pad = buildingLights.windowSheet;

		pad.name = buildingLights.name = "Downtown 7";
		buildingLights.type = 2;

		Building buildingInstance = new Building(building, buildingLights);

		float width = 6.05f * scale;
		float narrowWidth = 5.7f * scale;
		float dushHeight = 4 * scale;
		float y = 14.3f * scale;
		int n = 23;
		for (int i = 0; i < n; i++) {

			float x = 3.45f * scale;
			for (int j = 0; j < 4; j++) {

				pad.currentRoomCount++;
				int color = BlFactory.randomiseBusinessWindowColor();
				pad.addWindow(color, x, y, narrowWidth, dushHeight);
				x += 10.2f * scale;

			}

			x = 49.75f * scale;

			for (int j = 0; j < 7; j++) {
				pad.currentRoomCount++;
				int color = BlFactory.randomiseBusinessWindowColor();
				pad.addWindow(color, x, y, width, dushHeight);
				x += 10.849998f * scale;
			}

			y += ((float)scale) * 7;
		}

		addBuilding(buildingInstance);
	}

	/**
	 * Looks up b4_mc and its neon_mc by name again to undo the registration made in
	 * buildDowntown4; doDetach resets neonSigns itself.
	 */
	private void releaseNeon() {
		DisplayObjectContainer building = (DisplayObjectContainer)getContentContainer().getChildByName("b4_mc");
		unregisterNeon((DisplayObjectContainer)building.getChildByName("neon_mc"));
	}

	/**
	 * Sets every building's lights to the current moment, location info and play state, then
	 * retints through updateLight.
	 */
	private void update() {

		for (int i = 0; i < buildings.size(); i++) {
			Building b = buildings.get(i);
			BuildingLights buildingLights = b.lights;
			buildingLights.setMoment(stageModel.moment);
			buildingLights.setLocationInfo(stageModel.getLocation().getInfo());
			buildingLights.setPlay(isPlay());
		}

		updateLight();

	}

	/**
	 * t and lightTransform are buffers owned by the stage and reused. t holds the air tint at
	 * distance 1000 until the snow step overwrites it.
	 */
	private void updateLight() {
		boolean dark = stageModel.light.isDarkForHuman();
		float[] t = ThreadStage.Companion.getStage().getTempColorTransform();

		stageModel.findColorTransform(t, 1000);

		float[] lightTransform = ThreadStage.Companion.getStage().getLightTransform();
		stageModel.findColorTransform(lightTransform, 200, "light");

		for (int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			// Bodies take the air tint, and each building's lights receive the "light" transform
			// to combine with it.
			DisplayUtil.applyColorTransform(building.dob, t);
			building.lights.updateAirColorTransform(lightTransform);
		}

		for (int i = 0; i < lights.size(); i++) {
			DisplayObject light = lights.get(i);
			// Extra light layers are hidden in daylight and retinted only while shown.
			light.setVisible(dark);
			if (dark) {
				DisplayUtil.applyColorTransform(light, lightTransform);
			}
		}

		for (int i = 0; i < neonSigns.size(); i++) {
			DisplayObject neon = neonSigns.get(i);
			DisplayUtil.applyColorTransform(neon, lightTransform);
		}

		// This reuses t, so building bodies must be tinted before this line.
		stageModel.findColorTransform(t, 1000, "snow");

		for (int i = 0; i < snowLayers.size(); i++) {
			DisplayUtil.applyColorTransform(snowLayers.get(i), t);
		}

	}

	/**
	 * Each build method hands its building to addBuilding, which already syncs its lights; update
	 * then reapplies the model and tints everything in one pass.
	 */
	@Override
	protected void doAttach() {

		buildDowntown5();
		buildDowntown4();
		buildDowntown6();
		buildDowntown7();

		update();
	}

	/**
	 * The lists are replaced with new empty ones, so a later doAttach does not add buildings,
	 * lights, neon or snow twice.
	 */
	@Override
	protected void doDetach() {
		releaseNeon();
		int n = buildings.size();
		for (int i = 0; i < n; i++) {
			Building b = buildings.get(i);
			b.dispose();
		}

		buildings = new ArrayList<Building>();
		lights = new ArrayList<DisplayObject>();
		neonSigns = new ArrayList<DisplayObject>();
		snowLayers = new ArrayList<DisplayObject>();
	}

	@Override
	protected void doPlay(boolean play) {
		for (int i = 0; i < buildings.size(); i++) {
			buildings.get(i).lights.setPlay(play);
		}
	}

	/**
	 * Only a full change resets the lights' moment and location; a light-only change just retints.
	 */
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) {
			update();
		} else if (delta.light) {
			updateLight();
		}

	}

	/**
	 * Mirrors registerNeon: when appRole is 4, no listener was added, so nothing is removed.
	 */
	private void unregisterNeon(DisplayObjectContainer neon) {
		if (stageModel.appRole == 4) {
			return;
		}
		clickHandler.removeListener();
	}

	/**
	 * The sign is always collected for tinting and made interactive, but the tap listener is added
	 * only when appRole is not 4.
	 */
	private void registerNeon(DisplayObjectContainer neon) {
		neonSigns.add(neon);
		neon.setInteractive(true);
		if (stageModel.appRole != 4) {
			this.clickHandler.addListener(neon, neonLink);
		}
	}

	/**
	 * complete() runs on the window sheet before the lights get play, moment and location, so each
	 * build method must add all its windows before calling this.
	 */
	private void addBuilding(Building building) {
		buildings.add(building);
		BuildingLights buildingLights = building.lights;
		buildingLights.windowSheet.complete();
		buildingLights.setPlay(isPlay());
		buildingLights.setMoment(stageModel.moment);
		buildingLights.setLocationInfo(stageModel.getLocation().getInfo());
	}

}

/*
 * Places lit building windows in the landscape and keeps their tint matched to the stage model.
 * doAttach builds a BuildingLights sized to the window records after the first 21 in
 * BuildingWindowLayout.WINDOW_DATA and adds it to the content container. It then fills the window
 * sheet through addWindows, completes the sheet, syncs play state and runs update. update passes
 * the moment and location into the lights and calls updateLight, which tints the container by
 * season and the lights by the "light" transform. Stage model changes rerun either the whole
 * update or only the light step, and detach removes and disposes the lights.
 */
package app.landscape.building;

import rs.lib.mp.color.ColorMath;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class BuildingLightsPart extends LandscapePart {
	private BuildingLights buildingLights;
	/**
	 * Reused buffer that findColorTransform overwrites on every light update before it is passed
	 * to the lights.
	 */
	private float[] colorTransform = ColorMath.instance.createIdentity();
	private BuildingWindowSheet windowSheet;
	private float cachedVectorScale;
	

	public BuildingLightsPart (String name) {
		super(name);
	}
	
	private void addWindows () {
		cachedVectorScale = getVectorScale();
		
		double[] data = BuildingWindowLayout.WINDOW_DATA;
		
		// four values per window: x, y, width, height; the first 21 windows are skipped
		int count = data.length / 4;
		// The start index must agree with the count passed to BuildingLights in doAttach (length/4
		// - 21), so the sheet receives exactly the capacity it was built for.
		for (int i = 21; i < count; i++) {
			double x = data[i * 4];
			x *= cachedVectorScale;
			double y = data[i * 4 + 1];
			y *= cachedVectorScale;
			double w = data[i * 4 + 2];
			w *= cachedVectorScale;
			double h = data[i * 4 + 3];
			h *= cachedVectorScale;
			
			int type;
			
			type = BlFactory.randomiseDistantWindowColor();
			
			// Only width and height are rounded up after scaling: a raw width of 3 at scale 1.5
			// gives 4.5, which becomes 5, while x and y stay fractional.
			windowSheet.addWindow(type, (float)x, (float)y, (float)Math.ceil((float)w), (float)Math.ceil((float)h));
			windowSheet.currentRoomCount++;
		}
	}
	
	private void update () {
        buildingLights.setMoment(stageModel.moment);
        buildingLights.setLocationInfo(stageModel.getLocation().getInfo());
		updateLight();
	}
	
	private void updateLight () {
		// In winter the container gets the "snow" transform at distance 1500; in any other season
		// it gets "ground".
		boolean isSnow = stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
		setDistanceColorTransform(getContentContainer(), 1500, isSnow ? "snow" : "ground");
		float[] t = colorTransform;
		stageModel.findColorTransform(t, 1500, "light");
		buildingLights.updateAirColorTransform(t);
	}
	
	@Override
	protected void doAttach() {
		// The order matters here: windowSheet has to be set before addWindows, complete runs only
		// after every window is added, and update runs last so the moment and colors reach the
		// finished sheet.
		BuildingLights s = new BuildingLights(BuildingWindowLayout.WINDOW_DATA.length/4 - 21);
		buildingLights = s;
		windowSheet = s.windowSheet;
    	getContentContainer().addChild(s);
    	addWindows();
    	windowSheet.complete();
    	s.setPlay(isPlay());
    	update();
	}

	@Override
	protected void doDetach() {
    	getContentContainer().removeChild(buildingLights);
    	buildingLights.dispose();
		buildingLights = null;
	}

	@Override
	protected void doPlay(boolean isPlay) {
		buildingLights.setPlay(isPlay);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltas) {
		// A full change also pushes the moment and location again, while a light-only change only
		// retints.
		if (deltas.all) {
			update();
		} else if (deltas.light) {
			updateLight();
		}
	}
}

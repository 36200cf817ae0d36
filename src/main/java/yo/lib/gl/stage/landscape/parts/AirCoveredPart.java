/*
 * Tints the four vertices of a sprite with distance-based colour transforms from the stage model,
 * so the part shades from its back distance to its front distance. It recomputes on attach and
 * whenever a delta is flagged all or light. The orientation setting decides which vertex pair gets
 * the back colour and which gets the front colour.
 */
package yo.lib.gl.stage.landscape.parts;

import app.core.DebugLog;
import app.render.ThreadStage;
import app.render.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class AirCoveredPart extends LandscapePart {
	// settings
	private float myFrontDistance = 0;
	private float myBackDistance = 0;
	public String orientation = "vertical";
	public boolean snowInWinter = false;

	/**
	 * The back distance is also passed to setDistance, while both ends are kept for the per-vertex
	 * colouring in update.
	 */
	public AirCoveredPart(String value, float frontDistance, float backDistance) {
		super(value);
		setDistance(backDistance);
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}
	
	protected void doAttach () {
		if (dob == null) return;
		update();
	}
	
	protected void doDetach () {
	}

	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.light) update();
	}
	
	private void update () {
		TextureSprite sprite = null;
		// A non-sprite dob is treated as a container, and its child named "content" is coloured
		// instead.
		if (!(dob instanceof TextureSprite)) {
			sprite = (TextureSprite)((DisplayObjectContainer)dob).getChildByName("content");
		} else {
			if (!(dob instanceof TextureSprite)) DebugLog.logSevere("unexpected dob type");
			sprite = (TextureSprite)dob;
		}
		
		if (sprite == null) {
			DebugLog.logSevere("dob instanceof not Image, dob=" + dob);
			if (dob != null) DebugLog.logSevere("dob name=" + dob.name);
			return;
		}
		String seasonId = getStageModel().getDay().getSeasonId();
		String season = "ground";
		// The "snow" colour set is used only when snowInWinter is on and the season is winter;
		// every other case uses "ground".
		if (snowInWinter && CoreUtils.areEqual(seasonId, SeasonMap.SEASON_WINTER)) season = "snow";
		
		float[] cvt = ThreadStage.Companion.current().getTempColorTransform();
		// cvt is a shared temporary buffer; the front lookup below overwrites it, so the back
		// vertices must be set before that lookup.
		stageModel.findColorTransform(cvt, myBackDistance, season);
		// Vertical puts the back colour on vertices 0 and 1 and the front colour on 2 and 3; any
		// other orientation uses 0 and 3 for back and 1 and 2 for front.
		if (CoreUtils.areEqual(orientation, "vertical")) {
			sprite.setVertexColorTransform(0, cvt);
			sprite.setVertexColorTransform(1, cvt);
		}
		else {
			sprite.setVertexColorTransform(0, cvt);
			sprite.setVertexColorTransform(3, cvt);
		}
		
		stageModel.findColorTransform(cvt, myFrontDistance, season);
		if (CoreUtils.areEqual(orientation, "vertical")) {
			sprite.setVertexColorTransform(2, cvt);
			sprite.setVertexColorTransform(3, cvt);
		}
		else {
			sprite.setVertexColorTransform(1, cvt);
			sprite.setVertexColorTransform(2, cvt);
		}
		
	}
}

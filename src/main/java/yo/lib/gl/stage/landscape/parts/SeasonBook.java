/*
 * Base for landscape parts whose content depends on the season. It works out a season id from the
 * day's season, mapped through the landscape's climate when that climate is known, with
 * debugSeasonId taking priority. Full or day changes from the stage model call
 * doPossibleSeasonChange, which subclasses override to swap content. A season book never reports a
 * hit on a point.
 */
package yo.lib.gl.stage.landscape.parts;

import app.core.DebugLog;

import yo.lib.gl.stage.IHitPointChecker;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.ClimateUtil;

public abstract class SeasonBook extends LandscapePart implements IHitPointChecker {
	public String assetsDir = null;
	/**
	 * When non-null, resolveSeasonId returns this value instead of the computed season.
	 */
	public String debugSeasonId;
	protected String mySeasonId = null;

	public SeasonBook(String dobName) {
		this(dobName, null);
	}

	public SeasonBook(String dobName, String assetsDir) {
		super(dobName, assetsDir);
		myIsAutoContentContainer = false;
	}

	private void onPossibleSeasonChange() {
		doPossibleSeasonChange();
	}

	/**
	 * Returns the input unchanged when the landscape has no climate id or when ClimateUtil finds
	 * no mapping for the season.
	 */
	private String resolveLandscapeSeasonId (String seasonId) {
		Landscape landscape = getLandscape();
		String climateId = landscape.getClimateId();
		if (climateId == null) return seasonId;

		String result = ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, climateId, seasonId);
		if (result != null) return result;

		return seasonId;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltaMask) {
		// Changes that arrive while detached are logged and dropped, so no season switch happens
		// then.
		if (!isAttached) {
			DebugLog.logSevere("SeasonBook, model change event when not attached");
			return;
		}
		if (deltaMask.all | deltaMask.day) onPossibleSeasonChange();
	}

	protected final String resolveSeasonId () {
		String originalSeasonId = getStageModel().momentModel.day.getSeasonId();
		String tmp = resolveLandscapeSeasonId(originalSeasonId);
		// The climate mapping is still computed when a debug id is set, but the debug id wins.
		if (debugSeasonId != null) return debugSeasonId;

		return tmp;
	}

	protected void doPossibleSeasonChange () {
		
	}
	
	@Override
	public boolean hitTestPoint(float globalX, float globalY) {
		// Always reports no hit, so points over a season book fall through to other checkers.
		return false;
	}
}

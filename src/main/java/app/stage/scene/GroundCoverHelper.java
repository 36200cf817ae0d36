/*
 * Returns "snow" when the stage day's season id equals the winter season, otherwise "ground".
 */
package app.stage.scene;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.climate.SeasonMap;

public class GroundCoverHelper {
	public static String getGroundType(YoStageModel stageModel) {
		String seasonId = stageModel.getDay().getSeasonId();
		return SeasonMap.SEASON_WINTER.equals(seasonId) ? "snow" : "ground";
	}
}

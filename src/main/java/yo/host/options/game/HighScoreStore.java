/*
 * Holds no state: each call forwards straight to FootballGame's stored score and prize flag.
 */
package yo.host.options.game;

import yo.host.options.FootballGame;

/**
 * The football game's record and whether its reward was given, kept in the options.
 */
public final class HighScoreStore {
	private HighScoreStore() {
	}

	public static long getHighScore() {
		return FootballGame.getHighScore();
	}

	public static void saveHighScore(long value) {
		FootballGame.setHighScore(value);
	}

	public static boolean isRewardGranted() {
		return FootballGame.isPrizeGranted();
	}

	public static void setRewardGranted() {
		FootballGame.setPrizeGranted();
	}
}

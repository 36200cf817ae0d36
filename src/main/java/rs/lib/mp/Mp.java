/*
 * Holds one Stage for the whole process; update stamps the wall clock and getLastUpdateMs reads
 * that stamp back.
 */
package rs.lib.mp;

/**
 * Process-wide state shared by the engine's tasks. The stage records when network work was last
 * started, so that watchers can tell how recently the app talked to the network.
 */
public final class Mp {
	private static final Stage stage = new Stage();

	private Mp() {
	}

	public static Stage getStage() {
		return stage;
	}

	public static final class Stage {
		/**
		 * volatile, so readers on other threads see a stamp written on one thread, and see it
		 * whole; it stays 0 until the first update.
		 */
		private volatile long lastUpdateMs;

		public void update() {
			lastUpdateMs = System.currentTimeMillis();
		}

		public long getLastUpdateMs() {
			return lastUpdateMs;
		}
	}
}

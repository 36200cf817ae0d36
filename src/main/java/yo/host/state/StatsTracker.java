package yo.host.state;

public class StatsTracker {
	/**
	 * Created once per tracker; getDetector always returns this same instance.
	 */
	private Availability detector = new Availability();

	public Availability getDetector() {
		return this.detector;
	}

	public void reset() {}
}

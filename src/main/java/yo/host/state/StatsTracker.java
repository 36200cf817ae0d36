/*
 * Holds one Availability detector and one BillingController, each created with the tracker and
 * returned by its getter; reset does nothing.
 */
package yo.host.state;

import yo.host.billing.BillingController;

public class StatsTracker {
	private Availability detector = new Availability();

	public Availability getDetector() {
		return this.detector;
	}

	public void reset() {}

	private final BillingController subscriptionState = new BillingController();

	public BillingController getSubscriptionState() {
		return subscriptionState;
	}
}

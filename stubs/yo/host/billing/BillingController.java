// Stand-in for the app's store billing (Google Play Billing), which is absent here: there is no
// store to buy from, so nothing is ever purchased. It answers unpaid: no active subscription.
package yo.host.billing;

public final class BillingController {

    /**
     * Whether a paid subscription is active: never, without a store.
     */
    public boolean isActive() {
        return false;
    }

    /**
     * Whether the product on sale is a subscription: none is on sale without a store.
     */
    public boolean isSubscription() {
        return false;
    }
}

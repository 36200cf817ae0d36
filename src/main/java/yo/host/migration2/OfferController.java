/*
 * Combines the host-wide offer switch with the subscription state to decide whether offers and
 * sales may be shown.
 */
package yo.host.migration2;

import yo.host.options.HostOptions;
import yo.host.options.OfferOptions;

/**
 * Whether an offer (a sale) may be put in front of the user: offers are enabled and the user has
 * no subscription yet.
 */
public class OfferController {
    private final SubscriptionStatus subscription;

    public OfferController(SubscriptionStatus subscription) {
        this.subscription = subscription;
    }

    public boolean isAvailable() {
        return HostOptions.isOffersEnabled() && !subscription.hasSubscription();
    }

    /**
     * A sale is allowed when offers are available and the offer is due again.
     */
    public boolean isSaleAllowed() {
        return isAvailable() && OfferOptions.isOfferDue();
    }
}

/*
 * Decides whether ads show, and records the end time of an ad-free reward in the general options.
 */
package yo.host.migration2;

import rs.lib.mp.time.DateUtil;

import yo.host.options.GeneralOptions;

/**
 * Whether ads are shown: while the subscription lets them, and not during a granted ad-free
 * reward (grantReward gives REWARD_DAYS days without ads).
 */
public class Advertising {
    public static final int REWARD_DAYS = 7;
    private static final String REWARD_END_KEY = "adFreeRewardEndGmt";
    private final SubscriptionStatus subscription;

    public Advertising(SubscriptionStatus subscription) {
        this.subscription = subscription;
    }

    public boolean isEnabled() {
        if (HostConfig.noAds || !subscription.isAdsEnabled()) return false;
        // With no reward ever granted the end time is 0, so any current time passes and ads show
        // if the subscription allows them.
        return DateUtil.getCurrentGmt() >= GeneralOptions.getPrefLong(REWARD_END_KEY, 0);
    }

    public void grantReward() {
        // 24L makes the product a long: 7 days is 604,800,000 ms. A new grant counts from now and
        // replaces the old end time instead of extending it.
        GeneralOptions.setPrefLong(REWARD_END_KEY, DateUtil.getCurrentGmt() + REWARD_DAYS * 24L * 60 * 60 * 1000);
    }
}

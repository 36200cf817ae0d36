/*
 * Keeps purchase-offer and prompt bookkeeping at the root of the options JSON. This covers
 * per-offer launch counts and deltas keyed by offer id, the last sale date, feature-seen flags, a
 * random-landscape-offer flag and the time the rate prompt was seen. It is a singleton, and its
 * static methods go through INSTANCE for the private JSON access and the default lookup.
 * isOfferDue combines the rate-seen time with GeneralOptions.getRateClickedGmt so that offers come
 * due one year after the latest rate event.
 */
package yo.host.options;

import org.json.JSONObject;

import app.jsonload.JsonUtil;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.time.DateUtil;

import yo.lib.model.repository.Options;

public final class OfferOptions {
    /**
     * The single instance. The constructor is private, and markRateSeen is an instance method
     * reached through this field.
     */
    public static final OfferOptions INSTANCE = new OfferOptions();
    public static String saleOfferId = "sale";
    public static String photoLandscapeOfferId = "photoLandscape";

    private OfferOptions() {
    }

    public static final void setOfferLaunchCount(String id, long value) {
        JSONObject json = INSTANCE.getOptionsJson(true);
        // Keys are built by appending a suffix to the offer id, so "sale" becomes
        // "saleOfferLaunchCount".
        JsonUtil.putLong(json, id + "OfferLaunchCount", value);
        Options.getWrite().invalidate();
    }

    public static final void setOfferLaunchDelta(String id, long value) {
        JSONObject json = INSTANCE.getOptionsJson(true);
        JsonUtil.putLong(json, id + "OfferLaunchDelta", value);
        Options.getWrite().invalidate();
    }

    public static final long getOfferLaunchCount(String id) {
        JSONObject json = INSTANCE.getOptionsJson(false);
        // With no stored value, both the count and the delta default to getOfferMaxCount(id): 10
        // for "photoLandscape" and 0 for "sale".
        return JsonUtil.getLongOrDefault(json, id + "OfferLaunchCount", (long)INSTANCE.getOfferMaxCount(id));
    }

    public static final long getOfferLaunchDelta(String id) {
        JSONObject json = INSTANCE.getOptionsJson(false);
        return JsonUtil.getLongOrDefault(json, id + "OfferLaunchDelta", (long)INSTANCE.getOfferMaxCount(id));
    }

    public static final boolean isOfferDue() {
        // The rate-seen time is preferred. Only when DateUtil.isZero reports it unset is the
        // rate-click time from GeneralOptions used instead.
        long gmt = INSTANCE.getRateSeenGmt();
        if (DateUtil.isZero(gmt)) {
            gmt = GeneralOptions.getRateClickedGmt();
        }

        // With neither time recorded, the offer is due at once. Otherwise it comes due after 365
        // days (31,536,000,000 ms). For example, a time T makes it due for any now later than T +
        // 31,536,000,000.
        if (DateUtil.isZero(gmt)) {
            return true;
        } else {
            long oneYearInMs = 365L * 86400000L;
            long dueGmt = gmt + oneYearInMs;
            return dueGmt < DateUtil.now();
        }
    }

    public static final void setLastSaleDate(long gmt) {
        String text = DateUtil.formatDateTime(gmt);
        JSONObject json = INSTANCE.getOptionsJson(true);
        JsonUtil.putString(json, "lastSaleDate", text);
        Options.getWrite().invalidate();
    }

    private final int getOfferMaxCount(String id) {
        // Intrinsics.areEqual compares without failing on null. Any id other than the two named
        // ones yields 10, and only "sale" yields 0.
        if (Intrinsics.areEqual(photoLandscapeOfferId, id)) {
            return 10;
        } else {
            return Intrinsics.areEqual(saleOfferId, id) ? 0 : 10;
        }
    }

    public static final boolean isRandomLandscapeOfferSeen() {
        JSONObject json = INSTANCE.getOptionsJson(false);
        return JsonUtil.getBoolean(json, "randomLandscapeOfferSeen", false);
    }

    private final long getRateSeenGmt() {
        String value = JsonUtil.getStringOrDefault(getOptionsJson(false), "rateSeenGmt", (String)null);
        return DateUtil.parseDateTime(value);
    }

    public static final long getLastSaleDate() {
        JSONObject json = INSTANCE.getOptionsJson(false);
        String value = JsonUtil.getString(json, "lastSaleDate");
        return DateUtil.parseDateTime(value);
    }

    public static final void markFeatureSeen(String featureId) {
        // A null id throws here instead of producing the key "featureSeen_null".
        if (featureId == null) {
            throw new RuntimeException("featureId is null");
        } else {
            JSONObject json = INSTANCE.getOptionsJson(true);
            JsonUtil.putBoolean(json, "featureSeen_" + featureId, true);
            Options.getWrite().invalidate();
        }
    }

    /**
     * Records now as the rate-seen time, which isOfferDue prefers over the rate-click time.
     */
    public final void markRateSeen() {
        String text = DateUtil.formatDateTime(DateUtil.now());
        JSONObject json = getOptionsJson(true);
        JsonUtil.putString(json, "rateSeenGmt", text);
        Options.getWrite().invalidate();
    }

    public static final void setRandomLandscapeOfferSeen(boolean value) {
        JSONObject json = INSTANCE.getOptionsJson(true);
        JsonUtil.putBoolean(json, "randomLandscapeOfferSeen", value);
        Options.getWrite().invalidate();
    }

    public static final boolean isFeatureSeen(String featureId) {
        if (featureId == null) {
            throw new RuntimeException("featureId is null");
        } else {
            JSONObject json = INSTANCE.getOptionsJson(false);
            return JsonUtil.getBoolean(json, "featureSeen_" + featureId, false);
        }
    }

    private final JSONObject getOptionsJson(boolean write) {
        // The write flag selects the Options instance through Options.geti. No child object is
        // used, so all keys of this class sit at the root.
        Options options = Options.geti(write);
        JSONObject json = options.getJson();
        return json;
    }
}

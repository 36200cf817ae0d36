/*
 * Tracks whether the user counts as active: the UNLIMITED edition always does, otherwise the stats
 * tracker's subscription state decides. updateActive refreshes the flag and signals changeEvent
 * when it flips, and startListening reruns it on every options change. Trial days come from a
 * stored first-launch time. Most other queries return isActive or its negation.
 */
package yo.host.migration2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;

import app.events.Signal;

import yo.host.options.LicenseOptions;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;

public class SubscriptionStatus {
    private boolean active;
    private boolean loaded;
    /**
     * Dispatches changeEvent after updateActive, so listeners are signalled on every options
     * change, and twice when active flips.
     */
    private Listener optionsListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            updateActive();
            changeEvent.dispatch(null);
        }
    };

    public Signal changeEvent = new Signal();
    /**
     * Same Signal object under a second name.
     */
    public Signal onChange = changeEvent;

    private long getDaysSinceFirstLaunch() {
        long gmt = LicenseOptions.getTrialStartGmt();
        // A stored value of 0 means no start time, reported as -1.
        if (gmt == 0) return -1;

        long now = DateUtil.now();

        return DateUtil.diffDays(now, gmt);
    }

    public boolean hasNotableDate() {
        String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        LocationInfo info = LocationInfoCollection.geti().get(homeId);

        // Takes the current moment in the home location's own time zone.
        long moment = DateUtil.nowAtGmtOffset(info.getTimeZone());

        return info.isNotableDate(moment, 4);
    }

    public int getStatusCode() {
        if (isActive()) {
        }
        return -1;
    }

    public boolean isInactive() {
        return !isActive();
    }


    public boolean isPlayStoreUser() {
        // True only for the free edition on PLAY_STORE, BETA or HUAWEI.
        return HostConfig.isFree()
                && (StoreSettings.store == HostConfig.StoreType.PLAY_STORE || StoreSettings.store == HostConfig.StoreType.BETA || StoreSettings.store == HostConfig.StoreType.HUAWEI);
    }

    public boolean isInTrialPeriod() {
        long days = getDaysSinceFirstLaunch();
        if (days < 0) return false;

        // Counts the start day, so days 0 through 7 return true and day 8 returns false. Example:
        // days=7 gives left 0, which still returns true.
        long left = 7 - days;
        return left >= 0;
    }

    public boolean isActive() {
        return active;
    }

    public void saveFirstLaunchDate() {
        long now = DateUtil.now();
        LicenseOptions.setTrialStartGmt(now);
    }

    public void startListening() {
        Options.getRead().onChange.add(optionsListener);
        updateActive();
    }

    public void updateActive() {
        // Marked loaded before the edition check, so isLoaded is true after the first call.
        loaded = true;
        // UNLIMITED counts as active without asking the stats tracker.
        boolean inProcess = HostConfig.edition == HostConfig.Edition.UNLIMITED;
        if (!inProcess) {
            inProcess = YoHost.getInstance().getStatsTracker().getSubscriptionState().isActive();
        }

        // Dispatches only when the value actually changes.
        if (active == inProcess) {
            return;
        }
        active = inProcess;
        changeEvent.dispatch(null);
    }

    /**
     * True once the status has been read from the edition and the stats tracker.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasSubscription() {
        return isActive();
    }

    public boolean isUnlimited() {
        return isActive();
    }

    public boolean isAdsEnabled() {
        return !isActive();
    }

    /**
     * Like the forecast panel: while inactive the status code is the day limit, otherwise -1 (no
     * limit).
     */
    public int getForecastDaysLimit() {
        return isInactive() ? getStatusCode() : -1;
    }

    /**
     * A user of the free edition without a subscription.
     */
    public boolean isFree() {
        return !isActive();
    }

    public boolean isSubscribed() {
        return isActive();
    }

    public boolean isPaid() {
        return isActive();
    }

    public boolean isPremium() {
        return isActive();
    }
}

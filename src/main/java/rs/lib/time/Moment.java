/*
 * Holds one point in time for a place, either live, following DateUtil.now(), or fixed at a stored
 * UTC millisecond value, with a zone offset in fractional hours. Local times come from adding
 * timeZone * 3_600_000 ms, and local hours or days from remainders of 86_400_000. Setters call
 * invalidate(), which only clears the notified flag; changeSignal fires in notifyChanged(), once
 * per invalidation. assign, goLive, setLocalTimeMs and setLocalRealHour notify themselves, while
 * setGmt, setLocalDay, setTimeZone, setLocalLock, setLocalDate and setGmtFromLocal need a later
 * apply() or notifyChanged().
 */
package rs.lib.time;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.ObjectUtil;

public class Moment {
    public Signal changeSignal;
    /**
     * The same signal as changeSignal.
     */
    public Signal onChange;
    /**
     * true: getGmt reads DateUtil.now(); false: the stored gmt is used.
     */
    private boolean live = true;
    private long gmt = 0L;
    private long localTime = 0L;
    /**
     * Hours east of UTC as a float; -3.5 moves local time back 12_600_000 ms.
     */
    private float timeZone = 0.0F;
    /**
     * Either "day", set by setLocalDay, or null; while set, setTimeZone derives gmt again from
     * localTime.
     */
    private String dayPart;
    private boolean localLock;
    /**
     * true means no change is pending; invalidate() clears it and notifyChanged() sets it again as
     * it dispatches.
     */
    private boolean notified;
    private long cachedDayOffset;
    /**
     * Clock time after which getDayOffset recomputes; its first value 0 forces a computation on
     * first use.
     */
    private float cacheExpiry;

    public void invalidate() {
        this.notified = false;
    }

    public Moment() {
        this(0L);
    }

    public Moment(long gmt) {
        this.dayPart = null;
        this.localLock = false;
        // Starting true keeps a new moment from dispatching before any change.
        this.notified = true;
        this.cachedDayOffset = 0L;
        this.gmt = gmt;
        this.changeSignal = new Signal();
        this.onChange = this.changeSignal;
    }

    public void assign(Moment a) {
        if (a == null) {
            DebugLog.logSevere("Moment.assign(), moment missing");
        } else {
            // equals ignores dayPart, localLock and localTime, so a source that differs only in
            // those is not copied.
            if (!this.equals(a)) {
                this.gmt = a.gmt;
                // A fixed source with gmt 0 or under 31_536_000_000 ms, 365 days after the epoch,
                // is reported, but the copy still goes ahead.
                if (!a.live && (this.gmt == 0L || this.gmt < 31536000000L)) {
                    ErrorLogger.setLongKey("gmt", this.gmt);
                    ErrorLogger.recordException(new IllegalStateException("gmt is unexpected, skipped"));
                }

                this.localTime = a.localTime;
                this.live = a.live;
                this.dayPart = a.dayPart;
                this.timeZone = a.timeZone;
                this.localLock = a.localLock;
                this.notified = false;
                this.notifyChanged();
            }
        }
    }

    @Override
    public boolean equals(Object t) {
        Moment other = (Moment) t;
        // Two live moments in the same zone are equal whatever their stored gmt; otherwise live,
        // gmt and timeZone must all match.
        return this.live != other.live ? false : (this.live && this.timeZone == other.timeZone ? true : (this.gmt != other.gmt ? false : this.timeZone == other.timeZone));
    }

    public void clearOffsetCache() {
        this.invalidate();
        this.cachedDayOffset = 0L;
    }

    public long getCurrentGmt() {
        return this.getGmt();
    }

    public long getGmt() {
        if (this.live) {
            long v = DateUtil.now();
            if (v == 0L) {
                ErrorLogger.recordException(new IllegalStateException("gmt is NaN"));
            }

            return v;
        } else {
            if (this.gmt == 0L) {
                ErrorLogger.setBooleanKey("myIsLive", this.live);
                ErrorLogger.recordException((Throwable)(new IllegalStateException("myGmt is NaN")));
            }

            return this.gmt;
        }
    }

    public long getLocalFromGmt() {
        return DateUtil.applyGmtOffset(this.getGmt(), this.timeZone);
    }

    /**
     * Also overwrites the localTime field, which setTimeZone reads back for "day" moments.
     */
    public long getLocalTime() {
        // The clock's time while live, else the stored gmt. A zone of
        // 5.5 adds 19_800_000 ms.
        this.localTime = (this.live ? DateUtil.now() : this.gmt) + (long)(this.timeZone * 3600000.0F);
        return this.localTime;
    }

    /**
     * Returns DateUtil.startOfDayFor of the zone's local time; a value under 365 days is reported
     * but still used.
     */
    public long getUtcFromLocal() {
        long t = this.getLocalFromGmt();
        if (t < 31536000000L) {
            ErrorLogger.setStringKey("t", "" + t);
            ErrorLogger.recordException(new IllegalStateException("t < year"));
        }

        return DateUtil.startOfDayFor(t);
    }

    /**
     * The same sum as getLocalTime, without writing the localTime field.
     */
    public long getLocalTimeMs() {
        long t = this.getCurrentGmt();
        t += (long)(this.timeZone * 3600000.0F);
        return t;
    }

    public boolean isToday() {
        long now = DateUtil.nowAtGmtOffset(this.getTimeZone());
        long diff = DateUtil.diffDays(this.getCurrentLocalTime(), now);
        return diff == 0L;
    }

    public boolean isTomorrow() {
        long now = DateUtil.nowAtGmtOffset(this.getTimeZone());
        // Adds one day of 86_400_000 ms to now, so a moment on the zone's next day gives diff 0.
        long diff = DateUtil.diffDays(this.getCurrentLocalTime(), now + 86400000L);
        return diff == 0L;
    }

    public void goLive() {
        if (!this.live) {
            this.live = true;
            this.dayPart = null;
            this.invalidate();
            this.notifyChanged();
        }
    }

    public float getLocalRealHour() {
        // 18:30 local is 66_600_000 ms into the day, giving 18.5.
        return this.getCurrentLocalTime() % 86400000L / 3600000.0F;
    }

    public void setGmt(long value) {
        // 0 or a value under 365 days is reported and changes nothing. A valid value always fixes
        // the moment and clears dayPart, but with an equal gmt it returns before invalidate(),
        // leaving no notification pending.
        if (value != 0L && value >= 31536000000L) {
            this.live = false;
            this.dayPart = null;
            if (this.gmt == value) {
                return;
            }

            this.gmt = value;
            this.invalidate();
        } else {
            ErrorLogger.setLongKey("gmt", value);
            ErrorLogger.recordException(new IllegalStateException("gmt is unexpected, skipped"));
        }

    }

    public void setLocalDay(long value) {
        // 54_000_000 ms is 15 h, so the moment is fixed at 15:00 local on the day of value;
        // nothing happens when it is already fixed there in "day" mode.
        long v = 54000000L + DateUtil.startOfDay(value);
        if (this.live || !ObjectUtil.equal(this.dayPart, "day") || this.localTime != v) {
            this.localTime = v;
            this.setGmtFromLocal(v);
            this.dayPart = "day";
            this.invalidate();
        }
    }

    public void setLocalTime(long value) {
        this.setLocalTimeMs(value);
    }

    public void setLocalTimeMs(long value) {
        // Values under one day are reported but still applied. notifyChanged dispatches only if
        // this or an earlier setter invalidated.
        if (value < 86400000L) {
            ErrorLogger.setLongKey("localTimeMs", value);
            ErrorLogger.recordException(new IllegalStateException("localTimeMs less than a day"));
        }

        this.setGmtFromLocal(value);
        this.dayPart = null;
        this.notifyChanged();
    }

    public float getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(float v) {
        if (Float.isNaN(v)) {
            DebugLog.logSevere("Moment.set-timeZone(), v=" + v);
        } else {
            if (this.timeZone != v) {
                this.clearOffsetCache();
                // With localLock on a fixed moment, gmt shifts by the zone change so the local
                // reading stays: going from 2 to 3 adds -3_600_000 ms.
                if (this.localLock && !this.live) {
                    this.gmt += (long)((this.timeZone - v) * 60.0F * 60000.0F);
                }

                this.timeZone = v;
                // A "day" moment keeps its stored local time, so gmt is derived again from it in
                // the new zone.
                if (this.dayPart != null) {
                    this.setGmtFromLocal(this.localTime);
                }

            }
        }
    }

    public boolean isLive() {
        return this.live;
    }

    public String getDayPart() {
        return this.dayPart;
    }

    public boolean getLocalLock() {
        return this.localLock;
    }

    public void setLocalLock(boolean v) {
        if (this.localLock != v) {
            this.invalidate();
            this.localLock = v;
        }
    }

    public boolean isSameDay() {
        long diff = DateUtil.diffDays(this.getCurrentLocalTime(), this.getDayOffset());
        return diff == 0L;
    }

    public long getCurrentLocalTime() {
        // Live moments go through DateUtil.applyGmtOffset; fixed ones use getLocalTime, which also
        // rewrites localTime.
        return this.live ? this.getLocalFromGmt() : this.getLocalTime();
    }

    // Caches the current local time of the zone until the next local midnight.
    public long getDayOffset() {
        if (!Float.isNaN(this.cacheExpiry) && this.cacheExpiry <= System.currentTimeMillis()) {
            this.cachedDayOffset = 0L;
        }

        if (this.cachedDayOffset == 0L) {
            this.cachedDayOffset = DateUtil.nowAtGmtOffset(this.timeZone);
            // Milliseconds left to the zone's next midnight: at 20:00 local, 72_000_000 into the
            // day, this is 14_400_000.
            long t = 86400000L - this.cachedDayOffset % 86400000L;
            this.cacheExpiry = System.currentTimeMillis() + t;
            DateUtil.startOfDayFor(this.cachedDayOffset);
        }

        return this.cachedDayOffset;
    }

    public void setLocalDate(long value) {
        long t1 = this.getCurrentLocalTime() % 86400000L;
        // Whole days of value, times 86_400_000, plus the current local time of day, so 10:00
        // stays 10:00 on the new day.
        double days = Math.floor(value / 86400000L) * 8.64E07;
        double timeOfDay = (double)t1;
        this.setGmtFromLocal((long)(days + timeOfDay));
    }

    public void setLocalRealHour(float hour) {
        if (this.live) {
            // A live moment is first frozen at the clock's time, so the local day below is the
            // current one.
            this.gmt = DateUtil.now();
        }

        long dayOffset = DateUtil.startOfDayFor(DateUtil.applyGmtOffset(this.gmt, this.timeZone));
        long t = (long)Math.floor(hour * 3600000.0F);
        if (t >= 86400000L) {
            // Hour 24 or more is held at the day's last millisecond, 23:59:59.999.
            t = 86399999L;
        }

        t = dayOffset + t;
        this.gmt = DateUtil.fromGmtOffset(t, this.timeZone);
        if (this.gmt != 0L && this.gmt >= 31536000000L) {
            this.live = false;
            this.dayPart = null;
            this.invalidate();
            this.notifyChanged();
        } else {
            ErrorLogger.setLongKey("gmt", this.gmt);
            ErrorLogger.recordException(new IllegalStateException("gmt is unexpected, skipped"));
        }

    }

    public void setGmtFromLocal(long value) {
        // Always leaves live mode and keeps dayPart, but invalidates only when gmt actually
        // changes.
        this.live = false;
        long t = DateUtil.fromGmtOffset(value, this.timeZone);
        if (t == 0L) {
            ErrorLogger.recordException((Throwable)(new IllegalStateException("gmt is NaN")));
        }

        if (this.gmt != t) {
            this.gmt = t;
            this.invalidate();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.isLive()) {
            sb.append("live\n");
        }

        sb.append("gmt=");
        sb.append(DateUtil.formatDateTime(this.getGmt()));
        sb.append("\n");
        sb.append("local=");
        sb.append(DateUtil.formatDateTime(this.getLocalFromGmt()));
        sb.append("\n");
        sb.append("timeZone=");
        sb.append(this.getTimeZone());
        sb.append("\n");
        if (this.getLocalLock()) {
            sb.append("localLock\n");
        }

        sb.append("dayPart=").append(this.dayPart).append("\n");
        return sb.toString();
    }

    /**
     * Returns true only when it dispatched; repeated calls without an invalidate() between them
     * dispatch once.
     */
    public boolean notifyChanged() {
        if (this.notified) {
            return false;
        } else {
            this.notified = true;
            this.changeSignal.dispatch((Object)null);
            return true;
        }
    }

    /**
     * Tells the listeners of a change made since the last notification.
     */
    public void apply() {
        notifyChanged();
    }

    /**
     * Re-reads the clock-dependent state and tells the listeners, for example after the date or
     * the debug clock changed.
     */
    public void update() {
        clearOffsetCache();
        notifyChanged();
    }

    public void refresh() {
        // Leaves a change pending and drops the day cache without telling listeners.
        clearOffsetCache();
    }

    public void setLive() {
        goLive();
    }

    public long getTime() {
        return getGmt();
    }

    public long getGmtTime() {
        return getGmt();
    }

    /**
     * The start (local midnight) of the moment's local day.
     */
    public long getLocalDay() {
        return DateUtil.startOfDayFor(getCurrentLocalTime());
    }

    public long getLocalDayStart() {
        return getLocalDay();
    }

    public long getLocalDayStartMs() {
        return getLocalDay();
    }

    public long getDate() {
        return getLocalDay();
    }

    public long getLocalRealTimeMs() {
        return getLocalTimeMs();
    }

    /**
     * True when the moment is fixed, not following the clock.
     */
    public boolean isFixed() {
        return !live;
    }

    public boolean isLocked() {
        return !live;
    }

    /**
     * The local time of the moment, in milliseconds.
     */
    public long getTimeMillis() {
        return getLocalTimeMs();
    }

    public long getMs() {
        return getLocalTimeMs();
    }

    public long getMillis() {
        return getLocalTimeMs();
    }

    /**
     * The start (local midnight) of the moment's local day.
     */
    public long getStartTime() {
        return getLocalDay();
    }

    /**
     * Follows the clock again.
     */
    public void setToNow() {
        goLive();
    }
}

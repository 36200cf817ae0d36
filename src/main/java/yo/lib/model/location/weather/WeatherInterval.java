/*
 * Represents a span from start to end with the weather for it, linked to a following interval
 * through next so intervals form a chain. toString prints this interval and only the immediate
 * next one, indented, not the rest of the chain.
 */
package yo.lib.model.location.weather;

import rs.lib.mp.text.TextUtil;
import rs.lib.mp.time.DateUtil;

import yo.lib.model.weather.model.MomentWeather;

public final class WeatherInterval {
    private long end;
    public WeatherInterval next;
    public String requestId;
    private long start;
    public long updateTime;

    private MomentWeather weather;

    public WeatherInterval() {
        this.weather = new MomentWeather();
    }

    public final long getEnd() {
        return this.end;
    }

    public final long getStart() {
        return this.start;
    }

    public final MomentWeather getWeather() {
        return this.weather;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    public final void setStart(long start) {
        this.start = start;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(toStringShallow());
        WeatherInterval interval = this.next;
        if (interval != null) {
            sb.append("\nnext...\n");
            sb.append(TextUtil.INSTANCE.indent(interval.toStringShallow()));
            return sb.toString();
        }
        return sb.toString();
    }

    /**
     * Times are printed through DateUtil's display format, and the weather's own text is indented
     * beneath them.
     */
    public final String toStringShallow() {
        StringBuilder sb = new StringBuilder();
        sb.append("start=");
        sb.append(DateUtil.toDisplayString(this.start));
        sb.append("\n");
        sb.append("end=");
        sb.append(DateUtil.toDisplayString(this.end));
        sb.append("\n");
        sb.append("weather...\n");
        sb.append(TextUtil.INSTANCE.indent(this.weather.toString()));
        return sb.toString();
    }

    public final void dispose() {
    }

    /**
     * Shares, rather than copies, the source's weather object and next link, so a change to one
     * interval's weather shows in the other. requestId and updateTime stay at their defaults.
     */
    public WeatherInterval(WeatherInterval source) {
        this.start = source.start;
        this.end = source.end;
        this.next = source.next;
        this.weather = source.weather;
    }
}

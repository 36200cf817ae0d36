/*
 * Holds three flags for which parts of a location's weather changed (all, current, forecast), and
 * prints them as newline-separated name=value lines, with no newline after the last.
 */
package yo.lib.model.location.weather;

public final class LocationWeatherDelta {
    public boolean all;
    private boolean current;
    public boolean forecast;

    public final boolean getCurrent() {
        return this.current;
    }

    public final void setCurrent(boolean current) {
        this.current = current;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("all=");
        sb.append(this.all);
        sb.append("\n");
        sb.append("current=");
        sb.append(this.current);
        sb.append("\n");
        sb.append("forecast=");
        sb.append(this.forecast);
        return sb.toString();
    }
}

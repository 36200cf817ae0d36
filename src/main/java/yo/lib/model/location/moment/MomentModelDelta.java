/*
 * Records what changed in a MomentModel since its last validation; all means every part should be
 * treated as changed, and location carries the location's own delta when one caused it.
 */
package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

public class MomentModelDelta {
    public boolean all = false;
    public boolean moment = false;
    public boolean weather = false;
    public boolean astro = false;
    public boolean day = false;
    public LocationDelta location;

    @Override
    public String toString() {
        // The location field is left out of this text.
        StringBuilder b = new StringBuilder();
        b.append("all=");
        b.append(this.all);
        b.append("\nweather=");
        b.append(this.weather);
        b.append("\nmoment=");
        b.append(this.moment);
        b.append("\nastro=");
        b.append(this.astro);
        b.append("\nday=");
        b.append(this.day);
        return b.toString();
    }
}

/*
 * A string reading with one query, have(), which is true for any value other than null and "no";
 * setContent copies another reading through the base string copy.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoString;

/**
 * Thunderstorm state of the sky; the value "no", like a missing value, means no thunderstorm.
 */
public final class Thunderstorm extends YoString {
    public final boolean have() {
        String value = getValue();
        return value != null && !"no".equals(value);
    }

    public final void setContent(Thunderstorm thunderstorm) {
        super.setString(thunderstorm);
    }
}

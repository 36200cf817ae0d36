/*
 * Maps a unit type key to its display label through two parallel arrays matched by index; a key
 * not in keys gives index -1 and an ArrayIndexOutOfBoundsException.
 */
package app.units;

import java.util.Arrays;
import java.util.List;

public class UnitLabels {

    public final static String[] keys = { "temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate" };
    public final static String[] labels = { "Temperature", "Wind speed:", "Pressure", "Display pressure for", "Distance", "Rain/Snow rate" };

    public static String labelFor(String key) {
        List<String> keysList = Arrays.asList(keys);
        return labels[keysList.indexOf(key)];
    }

}

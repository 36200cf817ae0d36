/*
 * Holds the string ids of the nine built-in landscapes, their shared prefix and an array listing
 * them; the private constructor makes INSTANCE the only object.
 */
package yo.lib.model.landscape;

public final class NativeLandscapeIds {
    public static final String ID_LANDSCAPE_VILLAGE = "com.yowindow.village";
    public static final String ID_LANDSCAPE_TOWN = "com.yowindow.town";
    public static final String ID_LANDSCAPE_VALLEY = "com.yowindow.valley";
    public static final String ID_LANDSCAPE_AIRPORT = "com.yowindow.airport";
    public static final String ID_LANDSCAPE_STATION = "com.yowindow.station";
    public static final String ID_LANDSCAPE_SKY = "com.yowindow.sky";
    public static final String ID_LANDSCAPE_SEASIDE = "com.yowindow.seaside";
    public static final String ID_LANDSCAPE_AMERICANA = "com.yowindow.americana";
    public static final String ID_LANDSCAPE_ORIENTAL = "com.yowindow.oriental";

    /**
     * Every ID_LANDSCAPE_ constant above begins with this prefix.
     */
    public static final String NATIVE_ID_PREFIX = "com.yowindow.";

    public static final NativeLandscapeIds INSTANCE = new NativeLandscapeIds();

    /**
     * The same nine ids in declaration order; the array is public and not final, so a write to it
     * or to its elements is seen by every reader.
     */
    public static String[] IDS = {ID_LANDSCAPE_VILLAGE, ID_LANDSCAPE_TOWN, ID_LANDSCAPE_VALLEY, ID_LANDSCAPE_AIRPORT, ID_LANDSCAPE_STATION,
                                    ID_LANDSCAPE_SKY, ID_LANDSCAPE_SEASIDE, ID_LANDSCAPE_AMERICANA, ID_LANDSCAPE_ORIENTAL};

    private NativeLandscapeIds () {
    }
}

/*
 * Regions a location can fall into, each with a short string code that RegionLookup.fromCode
 * matches against.
 */
package radar.tile;

public enum LocationCategory {
    CANADA("canada"),
    UNITED_STATES("usa"),
    EU("eu"),
    JAPAN("jp"),
    AUSTRALIA("au"),
    OTHER("other");
    
    private final String code;

    private LocationCategory(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}

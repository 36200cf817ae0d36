/*
 * Tile data sources, each carrying a numeric id and a string key that are readable through
 * getters.
 */
package radar.tile;

public enum LayerType {
    NWS_RADAR(0, false, false, "radar_nws"),
    FORECA(1, true, true, "radar_foreca");
    
    private final int id;
    private final String key;

    private LayerType(int id, boolean hasForecast, boolean hasRegions, String key) {
        this.id = id;
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getId() {
        return this.id;
    }
}

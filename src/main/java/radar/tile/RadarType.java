/*
 * Radar products, each tied to a LayerType source and a numeric layer id; RequestFactory sends the
 * layer id with a tile request, and LoadStateTracker puts it into its keys.
 */
package radar.tile;

public enum RadarType {
    NWS_RADAR(LayerType.NWS_RADAR, 0),
    FORECA_PRECIP_FORECAST(LayerType.FORECA, 1),
    FORECA_PRECIP_FORECAST_15MIN(LayerType.FORECA, 22),
    FORECA_EU_RADAR(LayerType.FORECA, 5),
    FORECA_NA_RADAR(LayerType.FORECA, 10),
    FORECA_JAPAN_RADAR(LayerType.FORECA, 20),
    FORECA_AUSTRALIA_RADAR(LayerType.FORECA, 21);
    
    private final LayerType source;
    private final int layerId;

    private RadarType(LayerType source, int layerId) {
        this.source = source;
        this.layerId = layerId;
    }

    public final LayerType getSource() {
        return this.source;
    }

    public final int getLayerId() {
        return this.layerId;
    }

    /**
     * Returns the layer id, the same value as getLayerId.
     */
    public final int getId() {
        return this.layerId;
    }
}

/*
 * Supplies capabilities data that the web client returns in place of a network request.
 */
package app.map.foreca;

import rs.weather.radar.foreca.model.CapabilitiesData;

public interface CapabilitiesProvider {
    CapabilitiesData getCapabilities();
}

/*
 * Holds one location id, which readJson and writeJson move to and from the locationId key of a
 * JSON object through JsonUtil. readJson replaces the held id with whatever JsonUtil.getString
 * returns.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import app.jsonload.JsonUtil;

/**
 * The location that the server found for this device's IP address.
 */
public class IpLocationInfo {
    private String locationId;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void readJson(JSONObject json) {
        locationId = JsonUtil.getString(json, "locationId");
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "locationId", locationId);
    }

    @Override
    public String toString() {
        return "locationId=" + locationId;
    }
}

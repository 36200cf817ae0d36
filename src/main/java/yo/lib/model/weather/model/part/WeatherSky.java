/*
 * Groups the sky readings and drives cloud transitions: clouds is the current state, cloudsNext
 * the target, and cloudsTransitionPhase how far the change has gone. Only setContent copies the
 * transition; reading JSON resets it, and fillMap writes neither cloudsNext nor the phase, so a
 * transition does not survive a JSON round trip. isProvided is true when any sub-reading is
 * provided, whatever the entity's own error says. SmartVisibility reads isOvercast and the
 * precipitation from this object when it estimates visibility.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoString;

/**
 * Sky part of the weather: clouds (clear, fair, partlyCloudy, mostlyCloudy, overcast),
 * precipitation, thunderstorm and the text description. While the clouds change, cloudsNext holds
 * the coming clouds and the transition phase runs from 0 to 1.
 */
public final class WeatherSky extends YoDataEntity {
    /**
     * Compared by string equality with the clouds and cloudsNext values.
     */
    public static final String OVERCAST = "overcast";

    public final YoString clouds = new YoString();
    public final YoString cloudsNext = new YoString();
    public final Precipitation precipitation = new Precipitation();
    public final Thunderstorm thunderstorm = new Thunderstorm();
    public final SkyDescription description = new SkyDescription();
    private float cloudsTransitionPhase;

    public WeatherSky() {
        this.error = "notProvided";
    }

    @Override
    public boolean isProvided() {
        return this.clouds.isProvided() || this.precipitation.isProvided() || this.thunderstorm.isProvided()
                || this.description.isProvided();
    }

    public final boolean isOvercast() {
        return OVERCAST.equals(this.clouds.getValue());
    }

    public final float getCloudsTransitionPhase() {
        return this.cloudsTransitionPhase;
    }

    public final void setCloudsTransitionPhase(float value) {
        this.cloudsTransitionPhase = value;
    }

    /**
     * 1 when overcast, 0 when not; while the clouds move to or from overcast the value follows the
     * clouds transition phase.
     */
    public final float getOvercastTransitionPhase() {
        boolean overcast = isOvercast();
        String next = this.cloudsNext.getValue();
        // No target, or a target equal to the current clouds, means no transition, so the plain
        // state decides.
        if (next == null || next.equals(this.clouds.getValue())) return overcast ? 1 : 0;
        boolean nextOvercast = OVERCAST.equals(next);
        // A move between two non-overcast states, such as fair to partlyCloudy, stays at 0
        // throughout.
        if (overcast == nextOvercast) return overcast ? 1 : 0;
        // Example: overcast moving to fair at phase 0.3 gives 1 - 0.3 = 0.7; fair moving to
        // overcast at phase 0.3 gives 0.3.
        return overcast ? 1 - this.cloudsTransitionPhase : this.cloudsTransitionPhase;
    }

    @Override
    public void clear() {
        super.clear();
        this.clouds.clear();
        this.cloudsNext.clear();
        // The phase returns to 0 together with the target, so no stale transition is left.
        this.cloudsTransitionPhase = 0;
        this.precipitation.clear();
        this.thunderstorm.clear();
        this.description.clear();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonUtils.put(map, "clouds", this.clouds.toJsonObject());
        JsonUtils.put(map, "precipitation", this.precipitation.toJsonObject());
        JsonUtils.put(map, "thunderstorm", this.thunderstorm.toJsonObject());
        JsonUtils.put(map, "description", this.description.toJsonObject());
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        this.clouds.reflectJson(JsonUtils.getObject(json, "clouds"));
        // The JSON carries no target, so a read ends any running transition instead of blending
        // old and new data.
        this.cloudsNext.clear();
        this.cloudsTransitionPhase = 0;
        this.precipitation.reflectJson(JsonUtils.getObject(json, "precipitation"));
        this.thunderstorm.reflectJson(JsonUtils.getObject(json, "thunderstorm"));
        this.description.reflectJson(JsonUtils.getObject(json, "description"));
    }

    public final void setContent(WeatherSky sky) {
        super.setDataEntity(sky);
        this.clouds.setString(sky.clouds);
        this.cloudsNext.setString(sky.cloudsNext);
        // The phase is a plain float copied directly, unlike the other parts, which copy through
        // their own setContent or setString.
        this.cloudsTransitionPhase = sky.cloudsTransitionPhase;
        this.precipitation.setContent(sky.precipitation);
        this.thunderstorm.setContent(sky.thunderstorm);
        this.description.setContent(sky.description);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("clouds  ").append(this.clouds).append("\n");
        // The target and phase are printed only while a target is set.
        if (this.cloudsNext.isProvided()) {
            sb.append("cloudsNext  ").append(this.cloudsNext).append(", phase ").append(this.cloudsTransitionPhase).append("\n");
        }
        if (this.precipitation.isProvided()) sb.append("precipitation\n").append(this.precipitation);
        if (this.thunderstorm.isProvided()) sb.append("thunderstorm  ").append(this.thunderstorm).append("\n");
        if (this.description.isProvided()) sb.append("description  ").append(this.description);
        return sb.toString();
    }
}

/*
 * Holds visibility in two stages: raw stores the reported value or an unlimited flag, and
 * validate() resolves it into distance, the figure readers get from resolveDistance(). The sky
 * must be set with setSky() before validate(), because only then can a missing report be
 * estimated; without a sky the distance stays NaN. interpolate() blends two raw readings, treating
 * unlimited as 10000 m. distance is recomputed only by validate(), so it must run again after raw
 * changes or an interpolation.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlin.jvm.internal.FloatCompanionObject;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.weather.model.Cwf;
import yo.lib.model.yodata.YoNumber;

/**
 * Visibility distance in meters. raw holds what the provider reported; when it reported nothing,
 * validate() works the distance out from the sky (precipitation and clouds).
 */
public final class SmartVisibility {
    /**
     * Distance that counts as unlimited visibility.
     */
    public static final float UNLIMITED_DISTANCE = 10000f;

    public final Raw raw = new Raw();
    private WeatherSky sky;
    /**
     * NaN until validate() runs; clear() puts it back to NaN.
     */
    private float distance = FloatCompanionObject.INSTANCE.getNaN();

    public static final class Raw extends YoNumber {
        public boolean unlimited;

        public Raw() {
            // A new reading starts marked as not provided until a value or the unlimited flag is
            // set.
            this.error = "notProvided";
        }

        public final boolean isUnlimited() {
            return this.unlimited;
        }

        public final float getDistance() {
            return getValue();
        }

        public final void setDistance(float value) {
            setValue(value);
            // Setting a concrete distance always drops the unlimited flag.
            this.unlimited = false;
        }

        public final void set(Raw other) {
            setNumber(other);
            this.unlimited = other.unlimited;
        }

        @Override
        public boolean isProvided() {
            // Unlimited counts as provided even with no numeric value.
            return this.unlimited || super.isProvided();
        }

        @Override
        public void clear() {
            super.clear();
            this.unlimited = false;
        }

        @Override
        public void fillMap(Map<String, JsonElement> map) {
            super.fillMap(map);
            JsonUtils.put(map, "unlimited", this.unlimited, false);
        }

        @Override
        public void reflectJson(JsonObject json) {
            super.reflectJson(json);
            this.unlimited = JsonUtils.getBoolean(json, "unlimited", false);
        }

        final float resolveValue() {
            // Unlimited resolves to UNLIMITED_DISTANCE; otherwise the stored value, which may be
            // NaN.
            return this.unlimited ? UNLIMITED_DISTANCE : getValue();
        }

        @Override
        public String toString() {
            return this.unlimited ? "unlimited" : super.toString();
        }
    }

    public final void setSky(WeatherSky sky) {
        this.sky = sky;
    }

    public final void setUnlimited(boolean value) {
        this.raw.unlimited = value;
        // Turning unlimited on clears the error so the reading counts as provided; turning it off
        // leaves the error as it was.
        if (value) this.raw.error = null;
    }

    public final boolean isProvided() {
        return this.raw.isProvided();
    }

    public final void clear() {
        this.raw.clear();
        this.distance = FloatCompanionObject.INSTANCE.getNaN();
    }

    public final void set(SmartVisibility other) {
        this.raw.set(other.raw);
        this.distance = other.distance;
    }

    public final void interpolate(SmartVisibility other, float k) {
        float a = this.raw.resolveValue();
        float b = other.raw.resolveValue();
        // If either side has no value, this reading is left as it was. Example: 2000 and unlimited
        // with k = 0.25 give 2000 + 0.25 * (10000 - 2000) = 4000, and unlimited is cleared.
        if (Float.isNaN(a) || Float.isNaN(b)) return;
        this.raw.setDistance(a + k * (b - a));
    }

    public final void validate() {
        float value = this.raw.resolveValue();
        // Only a missing value falls back to the sky estimate; a reported value wins even when the
        // sky disagrees.
        if (Float.isNaN(value)) value = estimateFromSky();
        // Capped at 10000; Math.min with NaN yields NaN, so a missing value with no sky stays NaN.
        this.distance = Math.min(value, UNLIMITED_DISTANCE);
    }

    public final float resolveDistance() {
        return this.distance;
    }

    private float estimateFromSky() {
        WeatherSky sky = this.sky;
        if (sky == null) return FloatCompanionObject.INSTANCE.getNaN();
        Precipitation p = sky.precipitation;
        if (p.isPrecipitation()) {
            // Example: heavy non-rain precipitation gives 2000 / 4 = 500 m, and light rain gives
            // 4000 * 2 = 8000 m; any other intensity keeps the base value.
            float d = p.isRain() ? 4000 : 2000;
            if ("heavy".equals(p.intensity)) d /= 4;
            else if ("light".equals(p.intensity)) d *= 2;
            return d;
        }
        // Overcast without precipitation uses the Cwf default; any other sky counts as unlimited.
        if (sky.isOvercast()) return Cwf.DEFAULT_OVERCAST_VISIBILITY_M;
        return UNLIMITED_DISTANCE;
    }

    @Override
    public String toString() {
        return this.raw + ", distance=" + this.distance;
    }
}

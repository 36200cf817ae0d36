/**
 * Stand-in of the app's server: weather worked out from the place, the season and the hour.
 * Temperature follows the latitude, the day of the year (seasons reversed in the southern
 * hemisphere) and the local solar hour; clouds, rain, wind and pressure come from a hash of the
 * place and the time, so each place and each hour has its own weather, the same on every call.
 */
package server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public final class WeatherModel {
    private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};
    /**
     * The sky's text for each of CLOUDS, as the app's server words it (SkyDescriptionLocale).
     */
    private static final String[] CLOUD_TEXTS = {"Clear", "Fair", "Partly Cloudy", "Mostly Cloudy", "Overcast"};
    private static final String[] INTENSITY = {"light", "regular", "heavy"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public final double temperature;
    public final String clouds;
    /**
     * "no", "rain" or "snow".
     */
    public final String precipitationMode;
    public final String intensity;
    public final double windSpeed;
    public final int windDirection;
    public final int humidity;
    public final double pressure;
    public final int visibility;
    /**
     * The sky's text: the precipitation when there is some, else the clouds.
     */
    public final String description;

    /**
     * Weather at the place at this moment (GMT, ms).
     */
    public WeatherModel(Gazetteer.Place place, long gmt) {
        ZonedDateTime t = Instant.ofEpochMilli(gmt).atZone(ZoneOffset.UTC);
        int day = t.getDayOfYear();
        double solarHour = t.getHour() + t.getMinute() / 60.0 + place.longitude / 15.0;
        double absLat = Math.abs(place.latitude);
        double seasonPeak = place.latitude >= 0 ? 200 : 17;
        double season = Math.cos(2 * Math.PI * (day - seasonPeak) / 365.25);
        double daily = Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        long dayNumber = Math.floorDiv(gmt, 86400000L);
        long hourNumber = Math.floorDiv(gmt, 3600000L);
        double temperature = 29 - 0.38 * absLat + 0.15 * absLat * season + 4 * daily
                + 6 * (hash(place.id, dayNumber, 1) - 0.5) + (hash(place.id, hourNumber, 2) - 0.5);
        this.temperature = Math.round(temperature * 10) / 10.0;
        int cloudIndex = (int) (hash(place.id, Math.floorDiv(hourNumber, 6), 3) * CLOUDS.length);
        clouds = CLOUDS[cloudIndex];
        boolean precipitation = cloudIndex >= 3 && hash(place.id, hourNumber, 4) < 0.55;
        precipitationMode = !precipitation ? "no" : this.temperature <= 0 ? "snow" : "rain";
        intensity = precipitation ? INTENSITY[(int) (hash(place.id, hourNumber, 5) * INTENSITY.length)] : null;
        windSpeed = Math.round((0.5 + 9 * hash(place.id, hourNumber, 6)) * 10) / 10.0;
        windDirection = (int) (hash(place.id, Math.floorDiv(hourNumber, 3), 7) * 360);
        humidity = (int) Math.min(100, 45 + cloudIndex * 9 + 15 * hash(place.id, hourNumber, 8));
        pressure = Math.round((1013 + 14 * Math.sin(2 * Math.PI * (dayNumber / 5.0 + hash(place.id, 0, 9))) - 2 * cloudIndex) * 10) / 10.0;
        description = !precipitation ? CLOUD_TEXTS[cloudIndex] : "heavy".equals(intensity) && "rain".equals(precipitationMode) ? "Rain And Thunder"
                : ("light".equals(intensity) ? "Light " : "") + ("snow".equals(precipitationMode) ? "Snow" : "Rain");
        visibility = !precipitation ? 10000 : "heavy".equals(intensity) ? 1500 : 5000;
    }

    /**
     * The fields of the app's weather node (MomentWeather.readJson).
     */
    public Map<String, Object> toJson() {
        Map<String, Object> sky = Json.obj(
                "clouds", Json.value(clouds),
                "precipitation", intensity == null ? Json.obj("mode", "no") : Json.obj("mode", precipitationMode, "intensity", intensity),
                "thunderstorm", Json.value("heavy".equals(intensity) && "rain".equals(precipitationMode) ? "yes" : "no"),
                "description", Json.value(description));
        return Json.obj(
                "temperature", Json.value(temperature),
                "sky", sky,
                "wind", Json.obj("speed", Json.value(windSpeed), "direction", Json.value(windDirection)),
                "humidity", Json.value(humidity / 100.0),
                "pressure", Json.obj("value", String.valueOf(pressure), "valueSea", String.valueOf(pressure)),
                "visibility", Json.value(visibility));
    }

    public static String formatTime(long gmt) {
        return Instant.ofEpochMilli(gmt).atZone(ZoneOffset.UTC).format(TIME);
    }

    /**
     * A number in [0, 1) fixed by the place, the time step and the quantity.
     */
    static double hash(String placeId, long step, int salt) {
        long h = placeId.hashCode() * 0x9E3779B97F4A7C15L + step * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }
}

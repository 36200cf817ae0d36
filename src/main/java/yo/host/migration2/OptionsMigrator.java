/*
 * Bridges the options JSON and the model. load runs once, in this order: the location table,
 * favorite locations, weather, unit system, widgets, then random locations. subscribe hooks save,
 * and a weather writer, onto every options save, and invalidates the write options when the units
 * change. What save writes is what load reads back next start.
 */
package yo.host.migration2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;

import app.jsonload.JsonUtil;
import app.units.UnitManager;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.weather.WeatherManager;

/**
 * Moves the model's state between the options JSON and the HostConfig parts: load reads it once
 * the options are loaded, subscribe writes it back before every options save.
 */
public class OptionsMigrator {
    private final HostConfig config;

    private final Listener<Event> beforeSaveListener = event -> save();
    /**
     * A unit change invalidates the write options; the new units reach the JSON through save,
     * which runs before each save.
     */
    private final Listener<Event> unitsListener = event -> Options.getWrite().invalidate();

    /**
     * Package-private, so only classes in yo.host.migration2 can create it.
     */
    OptionsMigrator(HostConfig config) {
        this.config = config;
    }

    public void load() {
        JSONObject all = Options.getRead().getJson();
        // An empty location table gets the locations known now (the default place), so later starts read the table.
        if (LocationRepository.migrationFromOptionsNeeded()) {
            LocationRepository repository = YoRepository.geti().getLocationRepository();
            // The repository is read before it stores, so the stored rows include what it already
            // held.
            repository.readFromDatabase();
            repository.storeLocationInfosToDb();
        }
        LocationManager locationManager = config.getLocationManager();
        // The favorites are read first, then applied.
        locationManager.readFavoriteLocationsJson(JsonUtil.getObject(all, "locationManager"));
        locationManager.apply();
        JSONObject weather = JsonUtil.getObject(all, "weather");
        // The weather object is turned from org.json into kotlinx.serialization form by printing
        // and parsing it again; a missing weather key passes null.
        WeatherManager.geti().readJson(weather == null ? null
                : JsonElementKt.getJsonObject(Json.Default.parseToJsonElement(weather.toString())));
        JSONObject units = JsonUtil.getObject(all, "units");
        UnitManager unitManager = UnitManager.getInstance();
        // A missing units object or id falls back to the system's detected default.
        unitManager.setUnitSystem(JsonUtil.getStringOrDefault(units, "id", unitManager.detectDefaultSystem()));
        unitManager.getSystem("custom").readJson(JsonUtil.getObject(units, "custom"));
        // A JSONException in widgets skips loading the random locations too, since both are in one
        // try.
        try {
            config.getWidgets().fromJson(JsonUtil.getObject(all, "widgets"));
            // Needs the host instance, which start has set before the load runs.
            YoHost.getInstance().getRandomLocationController().loadFromReadOptions();
        } catch (JSONException e) {
            ErrorLogger.logException(e);
        }
    }

    public void subscribe() {
        Options.getRead().onBeforeSave.add(beforeSaveListener);
        Options.getRead().onBeforeSave.add(new WeatherOptionsWriter());
        UnitManager.getInstance().onChange.add(unitsListener);
    }

    private void save() {
        JSONObject all = Options.getRead().getJson();
        config.getLocationManager().writeFavoriteLocationsJson(JsonUtil.getObject(all, "locationManager", true));
        try {
            config.getWidgets().toJson(JsonUtil.getObject(all, "widgets", true));
            JSONObject units = JsonUtil.getObject(all, "units", true);
            // The same region string is read back by load as the unit system id.
            JsonUtil.putString(units, "id", UnitManager.getInstance().getCurrentSystem().getRegion());
            UnitManager.getInstance().getSystem("custom").writeJson(JsonUtil.getObject(units, "custom", true));
        } catch (JSONException e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Points the locations whose landscape is a key of urlReferences (old file url) at its value
     * (the moved file's url).
     */
    public void updateLandscapeReferences(Map<String, String> urlReferences) {
        // Each location is looked up once, so mappings are not chained. Example: with a→b and b→c,
        // a location on a ends on b, not c.
        for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) {
            String moved = urlReferences.get(info.getLandscapeId());
            if (moved != null) {
                info.setLandscapeId(moved);
                info.apply();
            }
        }
    }
}

/*
 * A JSON download task: the constructor turns the request into the URL, the base class fetches and
 * parses it, and doJsonComplete() turns the answer into collection entries. The city node is
 * stored before the location node, so the city is already in the collection when the location
 * itself is stored. getInfo() stays null unless the task ends through done(); a missing location
 * node or an unreadable location ends it with an error instead. Storing goes through
 * LocationInfoCollection.geti(), so listeners of the shared registry see the new or updated infos.
 */
package yo.lib.model.location;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.server.config.ServerConfig;

import rs.lib.core.RsError;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;

/**
 * Downloads the server's info of one location (request=world, by id, "auto" for the IP location,
 * or by coordinates), reads the "location" node of the answer, and the "city" node when the
 * location is a district, into LocationInfos and puts them into LocationInfoCollection.
 */
public class LocationInfoDownloadTask extends JsonDownloadTask {
    /**
     * Manual (user started) download; passed on to the HTTP download when the task starts.
     */
    public boolean manual;

    private final ServerLocationInfoRequest myRequest;
    private final LocationManager myLocationManager;
    private LocationInfo myInfo;

    public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
        super(createUrl(request));
        myRequest = request;
        myLocationManager = locationManager;
    }

    /**
     * Example: id "gn:2640729" with force update, not background and no client item gives the base
     * URL followed by "&id=2640729&force_update=true&output=json&format=2". Without an id the
     * coordinates are sent instead.
     */
    static String createUrl(ServerLocationInfoRequest request) {
        StringBuilder url = ServerConfig.requireInstance().buildRequestUrl();
        String id = request.getId();
        if (id != null) {
            // The URL carries the bare number, so the gn: prefix is stripped; an id without it
            // passes unchanged.
            url.append("&id=").append(LocationUtil.stripGn(id));
        } else {
            url.append("&lat=").append(request.getLatitude()).append("&lon=").append(request.getLongitude());
        }
        if (request.isForceUpdate()) url.append("&force_update=true");
        // A bare flag with no value.
        if (request.isBackground) url.append("&background");
        if (request.clientItem != null) url.append("&citem=").append(request.clientItem);
        url.append("&output=json&format=2");
        return url.toString();
    }

    public ServerLocationInfoRequest getRequest() {
        return myRequest;
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    /**
     * The downloaded location, as stored in LocationInfoCollection; null until the task succeeds.
     */
    public LocationInfo getInfo() {
        return myInfo;
    }

    public void setTimeoutMs(long timeoutMs) {
        // The HTTP download keeps its own timeouts; a task that outlives the limit fails.
        rs.lib.mp.dispatch.Controller controller = getThreadController();
        // Without a thread controller no deadline is set at all.
        if (controller == null) return;
        controller.postDelayed(() -> {
            // Checked only when the delay expires; a task that has already finished or is not
            // running is left alone, so a late timer has no effect.
            if (isRunning() && !isFinished()) {
                errorFinish(new RsError("timeout", LocaleManager.getString("Error"), "timeout " + timeoutMs + " ms"));
            }
            return null;
        }, timeoutMs);
    }

    @Override
    protected void doStart() {
        // Copies the public manual flag into the base task just before the download starts, so
        // setting manual after construction but before start still takes effect.
        setManual(manual);
        super.doStart();
    }

    @Override
    protected void doJsonComplete() {
        JsonElement json = getJson();
        JsonObject node = JsonUtils.getObject(json, "location");
        if (node == null) {
            errorFinish(new RsError("error", LocaleManager.getString("Error"), "location missing in the answer"));
            return;
        }
        JsonObject cityNode = JsonUtils.getObject(json, "city");
        // A district answer also carries its city; the city is stored first and its own result is
        // not kept.
        if (cityNode != null) store(cityNode);
        myInfo = store(node);
        // store() returns null when the node cannot be read, which is reported here as missing
        // coordinates.
        if (myInfo == null) {
            errorFinish(new RsError("error", LocaleManager.getString("Error"), "location coordinates missing"));
            return;
        }
        done();
    }

    /**
     * A location already in the collection gets the new server info in place, so its listeners
     * stay attached; a new one is added.
     */
    private LocationInfo store(JsonObject node) {
        ServerLocationInfo serverInfo = new ServerLocationInfo();
        // An unreadable node yields null and leaves the collection untouched.
        if (!serverInfo.readJson(node)) return null;
        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.getOrNull(serverInfo.getId());
        if (info == null) {
            info = new LocationInfo(serverInfo);
            collection.put(info);
            return info;
        }
        // An existing instance gets its server info overwritten in place and its delta marked all,
        // so apply() announces a full change to that instance's listeners.
        info.getServerInfo().setContent(serverInfo);
        info.requestDelta().all = true;
        info.apply();
        return info;
    }
}

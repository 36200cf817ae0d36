/*
 * Holds the host app's configuration. Static edition, store and server-name settings choose the
 * store, rate and website links, and each instance wires together the location manager, widgets,
 * subscription, ads, prefs and offers. initialize must run exactly once; it reads the repositories
 * and finishes with the startup migrator's load. configureServers picks a random server from each
 * pool unless the beta flag forces the beta servers, then fills ServerConfig and the landscape and
 * appdata server settings. getAllLocationIds builds on getHomeAndRecentLocationIds and the global
 * LocationInfoCollection to gather every location id still in use.
 */
package yo.host.migration2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;
import app.server.config.ServerConfig;

import rs.lib.core.Debug2;
import rs.lib.mp.collection.InsertionOrderMap;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.billing.BillingController;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;
import yo.host.ui.landscape.LandscapeEditor;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;
import yo.lib.model.server.LandscapeServer;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

/**
 * Used as a model in YoHost.
 * Keeps app configuration options.
 */
public class HostConfig {
    /**
     * Languages LocaleTask accepts; a device language missing from this list falls back to
     * English.
     */
    public static String[] supportedLanguages = {
            "en",
            "es",
            "ar",
            "fa",
            "bg",
            "id",
            "bs",
            "ca",
            "et",
            "eu",
            "nl",
            "de",
            "sk",
            "cs",
            "da",
            "fr",
            "pl",
            "hu",
            "sv",
            "it",
            "no",
            "tr",
            "hr",
            "sr",
            "mk",
            "sl",
            "ru",
            "uk",
            "ro",
            "pt",
            "fi",
            "sq",
            "lv",
            "el",
            "ja",
            "ko",
            "chs",
            "cht",
            "vi",
            "be"
    };

    /**
     * FREE makes isFree true and switches the product key, store links and app name. UNLIMITED
     * also makes SubscriptionStatus count the user as active without asking the stats tracker.
     */
    public enum Edition {
        UNLIMITED,
        FREE
    }

    /**
     * Read through StoreSettings.store. In this class only SAMSUNG_APPS and AMAZON change the
     * links, and HUAWEI adds a server param; SubscriptionStatus.isPlayStoreUser also counts
     * PLAY_STORE and BETA.
     */
    public enum StoreType {
        PLAY_STORE,
        BETA,
        SAMSUNG_APPS,
        AMAZON,
        APPLAND,
        HUAWEI, XIAOMI
    }


    /**
     * Static and mutable, so every reader sees the current value; it defaults to UNLIMITED.
     */
    public static Edition edition = Edition.UNLIMITED;

    // clientName and servers
    public static String clientName = "android";
    public static String androidServer1 = "android1";
    public static String androidServer2 = "android2";
    public static String androidServer3 = "android3";
    public static String androidServer4 = "android4";
    /**
     * Replaces the pooled server when Debug2.useBetaServer is set.
     */
    public static String betaServer = "beta";
    /**
     * pickLocationServer chooses between the two location servers half and half.
     */
    public static String locationServer1 = "location1";
    public static String locationServer2 = "location2";
    /**
     * Replaces the location pool when Debug2.useBetaServer is set.
     */
    public static String betaLocationServer = "beta_location";


    /**
     * When true, getWebsiteUrl returns the main website before any store check.
     */
    public static boolean useMainWebsite = false;

    public static boolean enabledFlag = true;

    public static boolean debugFlag = false;

    /**
     * Chooses the key by edition only; the store type plays no part.
     */
    public static String getProductKey() {
        if (isFree()) {
            return "YOUR_FREE_EDITION_KEY";
        }
        return "YOUR_UNLIMITED_EDITION_KEY";
    }

    /**
     * The store is checked first: SAMSUNG_APPS and AMAZON each have their own link per edition,
     * and any other store falls through to the Play store link. Example: store PLAY_STORE with
     * edition FREE returns the yo.app.free details page.
     */
    public static String getStoreUrl() {
        if (StoreSettings.store == HostConfig.StoreType.SAMSUNG_APPS) {
                if (edition == Edition.UNLIMITED) {
                    return "samsungapps://ProductDetail/yo.app";
                }
                return "samsungapps://ProductDetail/yo.app.free";
        } else if (StoreSettings.store == StoreType.AMAZON) {
            if (edition == Edition.UNLIMITED) {
                return "http://www.amazon.com/gp/mas/dl/android?p=yo.app";
            }
            return "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free";
        }

        if (edition == Edition.UNLIMITED) {
            return "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dskyapp_free";
        }

        return "https://play.google.com/store/apps/details?id=yo.app.free";
    }

    /**
     * Purchases open the same page as the store link.
     */
    public static String getPurchaseUrl() {
        return getStoreUrl();
    }

    /**
     * Order matters: useMainWebsite wins over the AMAZON check.
     */
    public static String getWebsiteUrl() {
        if (useMainWebsite) {
            return "http://skyapp.example";
        }

        if (StoreSettings.store == HostConfig.StoreType.AMAZON) {
            return "http://link.skyapp.example/amazon";
        }
        return "https://link.skyapp.example/app";
    }

    public static String getAppName() {
        return (edition == Edition.UNLIMITED) ? "SkyAppWeather" : "SkyApp";
    }

    /**
     * Unlike getStoreUrl, this ignores the edition and always points at the yo.app listing of the
     * chosen store, so free-edition users rate that listing too.
     */
    public static String getRateUrl() {
        if (StoreSettings.store == HostConfig.StoreType.SAMSUNG_APPS) {
            return "samsungapps://ProductDetail/yo.app";
        } else if (StoreSettings.store == StoreType.AMAZON) {
            return "http://www.amazon.com/gp/mas/dl/android?p=yo.app";
        }
        return "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dskyapp_free";
    }

    public static boolean isFree() {
        return edition == Edition.FREE;
    }

    /**
     * Math.random returns a value in [0,1), so each of the two servers gets half of the calls.
     */
    private String pickLocationServer() {
        if (Math.random() < 0.5)
            return locationServer1;
        else
            return locationServer2;
    }

    /**
     * Starts at androidServer1 and moves on by quarters. For example, 0.1 gives androidServer2,
     * 0.3 gives androidServer3, 0.6 gives androidServer4, and 0.75 or above keeps androidServer1,
     * so each of the four has equal chance.
     */
    private String pickAndroidServer() {
        String serverName = HostConfig.androidServer1;
        double random = Math.random();

        if (random < 0.25) {
            serverName = HostConfig.androidServer2;
        } else if (random < 0.5) {
            serverName = HostConfig.androidServer3;
        } else if (random < 0.75) {
            serverName = HostConfig.androidServer4;
        }
        return serverName;
    }

    /**
     * Returns the ids of home, recent, widget, fixed home and ip locations
     * and of locations with a station, landscape or name, plus their city ids.
     */
    public HashSet<String> getAllLocationIds() {
        // Starts from the home, recent and widget set, which reads the locationManager field.
        HashSet<String> result = getHomeAndRecentLocationIds();
        LocationManager locationManager = getLocationManager();
        // The fixed home id is normalized before it is added.
        String fixedHomeId = locationManager.getFixedHomeId();
        if (fixedHomeId != null) {
            result.add(LocationUtil.normalizeId(fixedHomeId));
        }

        IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
        if (ipInfo != null) {
            String locationId = ipInfo.getLocationId();
            if (locationId != null) {
                result.add(LocationUtil.normalizeId(locationId));
            }
        }

        // Scans every known location info and keeps only those carrying a station, a landscape or
        // a name; an entry with none of these is skipped.
        for (Map.Entry<String, LocationInfo> e : LocationInfoCollection.geti().getMap().entrySet()) {
            String locationId = LocationUtil.normalizeId(e.getKey());
            LocationInfo info = e.getValue();
            String landscapeId = info.getLandscapeId();
            if (info.getStationInfo() == null && landscapeId == null && !info.hasName()) {
                continue;
            }
            if (result.contains(locationId)) {
                continue;
            }
            result.add(locationId);
        }

        // City ids go into a separate set because adding to result while iterating over it would
        // throw ConcurrentModificationException.
        HashSet<String> otherIds = new HashSet<>();
        for (String id : result) {
            LocationInfo info = LocationInfoCollection.geti().getOrNull(id);
            // An id with no info entry is reported and skipped, so the scan goes on.
            if (info == null) {
                DebugLog.reportIllegalState("info is null", "locationId=" + id + ", fixedHomeId=" + fixedHomeId);
                continue;
            }
            // Only non-null city ids are normalized and added.
            String cityId = info.getServerInfo().getCityId();
            if(cityId != null) {
                otherIds.add(LocationUtil.normalizeId(cityId));
            }
        }
        // add city ids
        result.addAll(otherIds);

        return result;
    }

    /**
     * Collects the resolved home id, the recent locations, the geo location id, the IP location id
     * and each widget's location id. A null home id or null geo id is left out.
     */
    public HashSet<String> getHomeAndRecentLocationIds() {
        HashSet<String> result = new HashSet<>();
        String homeId = locationManager.resolveHomeId();
        if (homeId != null) {
            result.add(homeId);
        }
        result.addAll(locationManager.getRecentLocations());

        String geoId = locationManager.getGeoLocationInfo().getLocationId();
        if (geoId != null && !result.contains(geoId)) {
            result.add(geoId);
        }

        IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
        if (ipInfo != null) {
            // The IP id is normalized, while the home, recent, geo and widget ids are added as
            // stored.
            String ipId = LocationUtil.normalizeId(ipInfo.getLocationId());
            if (!result.contains(ipId)) {
                result.add(ipId);
            }
        }

        for (WidgetInfo widget : widgets.getWidgets()) {
            // Widgets bound to the "#home" marker are skipped; the resolved home id is already in
            // the set.
            if (CoreUtils.areEqual(widget.locationId, "#home")) continue;
            result.add(widget.locationId);
        }

        return result;
    }

    /**
     * The editor is created in initialize, so this returns null before that call.
     */
    public LandscapeEditor getLandscapeController() {
        return landscapeController;
    }

    public SubscriptionStatus getSubscription() {
        return subscription;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public OptionsMigrator getStartup() {
        return startup;
    }

    public WeatherIconPicker getIconPicker() {
        return iconPicker;
    }

    public WidgetSettings getWidgets() {
        return widgets;
    }

    /**
     * Same object as getSubscription.
     */
    public SubscriptionStatus getSubscriptionStatus() {
        return subscription;
    }

    /**
     * Same object as getWidgets.
     */
    public WidgetSettings getWidgetSettings() {
        return widgets;
    }

    /**
     * Same object as getLandscapeController.
     */
    public LandscapeEditor getLandscapeEditor() {
        return landscapeController;
    }

    /**
     * Fetched from YoHost on each call rather than kept in a field.
     */
    public BillingController getBillingModel() {
        return YoHost.getInstance().getBillingController();
    }

    public HostPrefs getPrefs() {
        return prefs;
    }

    public OfferController getOfferController() {
        return offerController;
    }

    /**
     * Same object as getOfferController.
     */
    public OfferController getOfferModel() {
        return offerController;
    }

    public Advertising getAdvertising() {
        return advertising;
    }

    /**
     * Assigned in initialize, not at construction.
     */
    private LandscapeEditor landscapeController;
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    private OptionsMigrator startup = new OptionsMigrator(this);
    /**
     * Declared before advertising and offerController, which take it as an argument. Field
     * initializers run top to bottom, so moving it below them would pass null.
     */
    private SubscriptionStatus subscription = new SubscriptionStatus();
    private LocationManager locationManager = new LocationManager();
    private WidgetSettings widgets = new WidgetSettings();
    private final Advertising advertising = new Advertising(subscription);
    /**
     * Takes advertising, so it must stay below that field.
     */
    private final HostPrefs prefs = new HostPrefs(advertising);
    private final OfferController offerController = new OfferController(subscription);
    /**
     * Guards initialize against a second call.
     */
    private boolean initialized;

    /**
     * Throws on a second call. It creates the landscape editor, reads landscapes from the
     * database, reads locations only when no migration from options is pending, and runs the
     * startup migrator's load last.
     */
    public void initialize() {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        initialized = true;

        landscapeController = new LandscapeEditor();

        YoRepository yoRepo = YoRepository.geti();
        yoRepo.getLandscapeRepository().readFromDatabase();

        if (!LocationRepository.migrationFromOptionsNeeded()) {
            yoRepo.getLocationRepository().readFromDatabase();
        }

        startup.load();
    }

    /**
     * The beta flag overrides the random choice for both the main and the location server. If the
     * flag is set and LocationIdStore holds a server url, that url replaces the main, landscape,
     * appdata and location urls.
     */
    public void configureServers() {
        String serverName = pickAndroidServer();
        boolean debugMode = Debug2.debugMode;
        if (Debug2.useBetaServer) {
            serverName = betaServer;
        }

        String androidServerUrl = "https://" + serverName + ".skyapp.example";
        

        DebugLog.logInfo("initYoServers(), server name=" + serverName);


        ServerConfig.initialize((Debug2.useBetaServer && LocationIdStore.getServerUrl() != null) ? LocationIdStore.getServerUrl() : androidServerUrl);
        // ServerConfig.initialize has to run before any requireInstance call.
        ServerConfig.requireInstance().version = 2;
        LandscapeServer.serverUrl = Debug2.useBetaServer && LocationIdStore.getServerUrl() != null ? LocationIdStore.getServerUrl() : LandscapeServer.URL;
        AppdataServer.serverUrl = Debug2.useBetaServer && LocationIdStore.getServerUrl() != null ? LocationIdStore.getServerUrl() : AppdataServer.SERVER_URL;

        // LandscapeServer.defaultParams is built from this map only after client, build, cid and,
        // on HUAWEI, hms are in.
        InsertionOrderMap params = ServerConfig.requireInstance().getExtraParams();
        params.put("client", clientName);
        try {
            // A missing package info for the app's own package becomes an unchecked exception.
            PackageInfo packageInfo = SystemContext.getInstance().getContext().getPackageManager().getPackageInfo(SystemContext.getInstance().getContext().getPackageName(), 0);
            params.put("build", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The client id must exist before this call; if it is null, the call throws.
        String clientId = GeneralOptions.getClientId();
        if (clientId == null) {
            throw new IllegalStateException("clientId is null");
        }
        params.put("cid", clientId);
        if (StoreSettings.store == StoreType.HUAWEI) {
            // For HUAWEI only the key is sent; its value is null.
            params.put("hms", null);
        }

        LandscapeServer.defaultParams = CoreUtils.copyMap(params);

        String locationServer = pickLocationServer();
        if (Debug2.useBetaServer) {
            locationServer = betaLocationServer;
        }


        String locationServerUrl = "https://" + locationServer + ".skyapp.example";

        // The location server url is stored in ServerConfig's label field.
        ServerConfig.requireInstance().label = (Debug2.useBetaServer && LocationIdStore.getServerUrl() != null) ? LocationIdStore.getServerUrl() : locationServerUrl;
        DebugLog.logInfo("YoServer.locationServerUrl=" + ServerConfig.requireInstance().label);

    }

    /**
     * Builds without ads set this.
     */
    public static boolean noAds = false;

    /**
     * Upper-case country codes, matched against the upper-cased country in isGdprRegion.
     */
    private static final HashSet<String> GDPR_COUNTRIES = new HashSet<>(java.util.Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

    /**
     * True when the device is in a country where the GDPR (or its UK and Swiss counterparts)
     * applies: the network's country is used, else the country of the device's locale.
     */
    public static boolean isGdprRegion() {
        String country = null;
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) SystemContext.getInstance().getContext()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getNetworkCountryIso();
        }
        // Falls back to the default locale's country when there is no telephony service or no
        // network country is reported.
        if (country == null || country.isEmpty()) {
            country = java.util.Locale.getDefault().getCountry();
        }
        // Locale.ROOT keeps the upper-casing independent of the device locale. An empty locale
        // country matches nothing and gives false.
        return GDPR_COUNTRIES.contains(country.toUpperCase(java.util.Locale.ROOT));
    }
}

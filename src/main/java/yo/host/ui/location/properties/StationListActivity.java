/*
 * Lists weather stations near a location, each with its current weather, and returns the one the
 * user taps as the activity result. setUpContent reads the required location id and server URL
 * from the intent and adds a default row. Given both coordinates, loadContent downloads the
 * station list, which stationsLoadListener turns into rows while pre-checking the location's
 * current station. getView starts each row's weather download the first time it draws the row.
 * Tasks wait in weatherTasks under a provider_station key that weatherLoadListener rebuilds to
 * route results into onWeatherLoaded.
 */
package yo.host.ui.location.properties;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.core.DebugLog;
import app.ui.base.BaseActivity;

import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.TimeFormatter;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;

public class StationListActivity extends BaseActivity {
    /**
     * Passed to the icon picker so weather icons use the night variant when the caller set
     * extraIsNight.
     */
    private boolean isNight;

    public StationListActivity() {
        super(YoHost.getInstance().loadRequester);
    }

    private View errorView;
    private LinearLayout progressContainer;
    private ListView listView;
    private String locationId;
    private LocationInfo locationInfo;
    private String serverScriptUrl;
    /**
     * Station-list download in flight; set by loadContent and cleared by stationsLoadListener
     * after a finish without error.
     */
    private JsonDownloadTask loadTask;

    /**
     * One list row, either the default row or a parsed server station, plus weather state shared
     * by getView and onWeatherLoaded.
     */
    private static class StationItem {
        public StationItem(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * Empty for the default row, "pws:" plus the id for personal stations, the bare id
         * otherwise; also sent as the station id of weather requests.
         */
        public String key;
        public String title;
        /**
         * Shown as the row summary; for the default row it holds a localized label rather than an
         * id.
         */
        public String stationId;
        public String temperatureText;
        public String lastUpdated;
        public int iconResId;
        public boolean loaded;
        /**
         * Set when loadWeather starts a task, so getView never requests the same row twice, even
         * after a failed load.
         */
        public boolean weatherRequested;
        /**
         * Raw server entry, handed back to the caller as a JSON string; null for the default row.
         */
        public JsonObject stationJson;
    }

    private void handleBackPressInternal() {
        listView.setVisibility(View.GONE);
    }

    private void loadContent() {
        // A second call cancels the earlier download; setUpContent is the only caller, so this
        // branch is logged as severe.
        if (loadTask != null) {
            DebugLog.logSevere("myLoadTask is not null");
            loadTask.cancel();
        }
        // Query is serverScriptUrl plus request=station_list, both formatted coordinates,
        // output=json and format=2.
        String url = serverScriptUrl + "?request=station_list&lat=" + LocationManager.formatEarthCoordinate(latitude) + "&lon=" + LocationManager.formatEarthCoordinate(longitude) + "&output=json&format=2";
        handleBackPressInternal();
        progressContainer.setVisibility(View.VISIBLE);
        loadTask = new JsonDownloadTask(url);
        loadTask.setManual(true);
        loadTask.onFinishSignal.add(stationsLoadListener);
        loadTask.start();
    }

    private void showUnsupportedDialog() {
        listView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT < 11) {
            return null;
        }

        // This method in 'Activity' exists in Android 3.0 and up
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onPreDestroy() {
        // Each task is detached before cancel, so no finish event it raises reaches
        // onWeatherLoaded; clearing the map also makes weatherLoadListener ignore strays.
        for (String key : weatherTasks.keySet()) {
            WeatherDownloadTask task = weatherTasks.get(key);
            task.onFinishSignal.remove(weatherLoadListener);
            task.cancel();
        }
        weatherTasks.clear();
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.station_list);

        isNight = getIntent().getBooleanExtra("extraIsNight", false);

        latitude = getIntent().getDoubleExtra("extraLatitudeId", Double.NaN);
        longitude = getIntent().getDoubleExtra("extraLongitudeId", Double.NaN);

        locationId = getIntent().getStringExtra("extraLocationId");
        // The location id and server URL are hard requirements: without them the activity throws
        // instead of showing an empty list.
        if (locationId == null) {
            throw new RuntimeException("locationId missing");
        }

        locationInfo = LocationInfoCollection.geti().get(locationId);
        serverScriptUrl = getIntent().getStringExtra("extraServerScriptUrl");
        if (serverScriptUrl == null) {
            throw new RuntimeException("myServerScriptUrl is null");
        }

        setTitle(locationInfo.getName() + " / " + LocaleManager.getString("Weather station"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new StationAdapter(this, R.layout.station_item_layout, new ArrayList<StationItem>());
        listView = (ListView) findViewById(R.id.station_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        progressContainer = (LinearLayout) findViewById(R.id.progress_container);

        errorView = findViewById(R.id.errorView);
        errorView.setVisibility(View.GONE);
        TextView tv = (TextView) errorView.findViewById(R.id.label);
        tv.setText(LocaleManager.getString("Error"));

        retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setText(LocaleManager.getString("Retry"));

        // An empty key marks the default row: loadWeather and returnStation send neither provider
        // nor station for it.
        StationItem defaultStationItem = new StationItem("", LocaleManager.getString("Default"));
        defaultStationItem.stationId = LocaleManager.getString("We recommend");
        adapter.add(defaultStationItem);

        // Without both coordinates no station request is made and the list keeps only the default
        // row.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            loadContent();
        }
    }

    /**
     * Starts one current-weather download for a row, at most once per provider_station key while a
     * task is running.
     */
    private void loadWeather(StationItem item) {
        DebugLog.logDebugFormat("StationListActivity", "loadWeather: item=%s", item.title);
        String stationId = null;
        String providerId = null;
        // Any non-default row is requested with provider "metar" and its key as station id,
        // including "pws:" keys.
        if (!CoreUtils.areEqual(item.key, "")) {
            stationId = item.key;
            stationId.indexOf("pws:");
            providerId = "metar";
        }

        // String concatenation writes null as "null", so the default row's key is "null_null" and
        // a personal station's "metar_pws:abc".
        String key = providerId + "_" + stationId;
        if (weatherTasks.containsKey(key)) {
            return;
        }

        WeatherRequest request = new WeatherRequest(this.locationId, "current");
        if (!TextUtils.isEmpty(providerId)) {
            request.setProviderId(providerId);
        }

        request.clientItem = "stationsList";
        request.manual = true;
        if (!TextUtils.isEmpty(stationId)) {
            request.setStationId(stationId);
        }

        WeatherDownloadTask task = new WeatherDownloadTask(request);
        task.onFinishSignal.add(weatherLoadListener);
        this.weatherTasks.put(key, task);
        item.weatherRequested = true;
        task.start();
    }

    private void onWeatherLoaded(String providerId, String stationId, JsonObject weather) {
        DebugLog.logDebugFormat("StationListActivity", "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, weather != null);
        // Row 0, the default, is the fallback; with a provider set, later rows are searched for a
        // key equal to stationId, such as "pws:abc".
        StationItem item = adapter.getItem(0);
        if (!TextUtils.isEmpty(providerId)) {
            int n = adapter.getCount();
            for (int i = 1; i < n; i++) {
                StationItem itemI = adapter.getItem(i);
                if (itemI.key.equals(stationId)) {
                    item = adapter.getItem(i);
                    break;
                }
            }
        }

        // Marked loaded even when weather is null, so a failed row stops spinning and, already
        // requested, is not fetched again.
        item.loaded = true;

        // Icons are a base resource id plus the picker's offset; the unsupported icon stays unless
        // real weather is read.
        int iconBase = WidgetUtils.getIconResource(null);

        item.temperatureText = null;
        item.iconResId = iconBase + WeatherIcon.UNSUPPORTED;

        if (weather != null) {
            // momentWeather is one instance reused for every result; only the derived text, icon
            // id and elapsed time are kept on the row.
            momentWeather.readJson(weather);
            item.temperatureText = WeatherUtil.formatTemperature(momentWeather, false);
            item.iconResId = iconBase + iconPicker.pickForDayTime(momentWeather, isNight);
            long updateTime = momentWeather.updateTime.value;
            // An update time of 0 counts as missing: it is reported through analytics and
            // lastUpdated keeps its old value.
            if (updateTime == 0) {
                DebugLog.analyticsAssert("StationsListActivity, updateTime is null");
            } else {
                // The age is divided by 1000 before formatting, so a difference of 90000 passes
                // 90.
                item.lastUpdated = TimeFormatter.formatElapsed((DateUtil.now() - updateTime) / 1000);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the station-list finish: on error it shows the error view and waits for a retry,
     * otherwise it builds the rows.
     */
    private Listener<Event> stationsLoadListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            final JsonDownloadTask task = loadTask;
            progressContainer.setVisibility(View.GONE);
            RsError error = task.getError();

            // On error the listener and loadTask stay in place, so the finish of the retried task
            // arrives here again.
            if (error != null) {
                DebugLog.logInfo("onLoadFinish(), error...\n" + error.getDetails());
                e.preventDefault();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(v -> {
                    progressContainer.setVisibility(View.VISIBLE);
                    e.getTask().retry(true);
                });
                return;
            }
            loadTask.onFinishSignal.remove(this);
            loadTask = null;
            if (task.isCancelled()) {
                return;
            }

            JsonObject resultJsonValue = JsonElementKt.getJsonObject(task.getJson());
            int currentStationIndex = -1;
            StationInfo stationInfo = locationInfo.getStationInfo();
            String currentStationId = (stationInfo == null) ? null : stationInfo.getId();
            HashSet<String> stationIdSet = new HashSet<String>();
            JsonArray jsonStationList = JsonUtils.getArray(resultJsonValue, "station");
            if (jsonStationList != null) {
                int count = jsonStationList.size();
                for (int i = 0; i < count; i++) {
                    JsonObject stationJson = (JsonObject) jsonStationList.get(i);
                    String stationId = JsonUtils.getString(stationJson, "id");
                    // Stations are deduplicated by raw id: if the server lists id "A1" twice, only
                    // the first entry becomes a row.
                    if (stationIdSet.contains(stationId)) continue;
                    stationIdSet.add(stationId);
                    String name = JsonUtils.getString(stationJson, "name");
                    String type = JsonUtils.getString(stationJson, "type");
                    String key;
                    // A "pws" station "abc" gets key "pws:abc" and its plain name; other types
                    // keep key "abc" with the localized "Airport" prefix.
                    if (CoreUtils.areEqual(type, "pws")) {
                        key = "pws:" + stationId;
                    } else {
                        name = LocaleManager.getString("Airport") + " " + name;
                        key = stationId;
                    }

                    // The count before add is this row's index: with only the default row present,
                    // the first station that matches gets index 1.
                    if (currentStationId != null && CoreUtils.areEqual(currentStationId, key)) {
                        currentStationIndex = adapter.getCount();
                    }

                    StationItem stationItem = new StationItem(key, name);
                    stationItem.stationId = stationId;
                    stationItem.stationJson = stationJson;
                    adapter.add(stationItem);
                }
            }

            showUnsupportedDialog();

            final int checkStationIndex = currentStationIndex;

            // Posted to the list's queue so it runs after the list takes the new rows; -1 means
            // the current station was not returned.
            listView.post(() -> {
                if (checkStationIndex != -1) {
                    listView.setItemChecked(checkStationIndex, true);
                }
            });
        }
    };


    /**
     * Routes a finished weather download to onWeatherLoaded, rebuilding the key from the request
     * to match the one loadWeather stored.
     */
    private Listener<Event> weatherLoadListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            WeatherDownloadTask task = (WeatherDownloadTask) e.getTask();
            WeatherRequest request = task.getRequest();
            String key = request.getProviderId() + "_" + request.getStationId();
            // Results whose key is absent, such as tasks cleared in onPreDestroy, are dropped.
            if (!weatherTasks.containsKey(key)) {
                return;
            }

            weatherTasks.remove(key);
            JsonObject weather = null;
            // A failed download passes null, which onWeatherLoaded shows as a row with no
            // temperature.
            if (task.getError() == null) {
                JsonObject data = JsonElementKt.getJsonObject(task.getJson());
                weather = JsonUtils.getObject(data, "weather");
            }

            onWeatherLoaded(request.getProviderId(), request.getStationId(), weather);
        }
    };


    /**
     * Renders StationItem rows and starts each row's weather download lazily, the first time the
     * row is drawn.
     */
    private class StationAdapter extends ArrayAdapter<StationItem> {
        private int layoutResId;
        private LayoutInflater inflater;

        public StationAdapter(Context context, int textViewResourceId, List<StationItem> objects) {
            super(context, textViewResourceId, objects);
            this.layoutResId = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(layoutResId, parent, false);
            }

            StationItem item = getItem(position);

            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(item.title);

            TextView summaryView = (TextView) view.findViewById(R.id.summary);
            // The summary is stationId, followed by the last-update age in parentheses once known;
            // rows without stationId hide it.
            boolean hasSummary = item.stationId != null;
            summaryView.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
            if (hasSummary) {
                String text = item.stationId;
                if (item.lastUpdated != null) {
                    text += " (" + item.lastUpdated + ")";
                }
                summaryView.setText(text);
            }

            ImageView iconView = (ImageView) view.findViewById(R.id.weather_icon);
            TextView temperatureView = (TextView) view.findViewById(R.id.temperature);

            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            progress.setVisibility(item.loaded ? View.GONE : View.VISIBLE);

            // Icon and temperature are shown only together, and only once a temperature text
            // exists.
            boolean hasTemperature = !TextUtils.isEmpty(item.temperatureText);
            temperatureView.setVisibility(hasTemperature ? View.VISIBLE : View.GONE);
            iconView.setVisibility(hasTemperature ? View.VISIBLE : View.GONE);
            if (hasTemperature) {
                temperatureView.setText(item.temperatureText);
                iconView.setImageResource(item.iconResId);
            } else if (!item.weatherRequested) {
                loadWeather(item);
            }

            view.setTag(item);

            return view;
        }
    }

    private StationAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            StationItem item = adapter.getItem(position);
            returnStation(item);
        }

    };
    private MomentWeather momentWeather = new MomentWeather();
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    private Button retryButton;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * Running weather tasks keyed "provider_station"; an entry lives from loadWeather until its
     * finish or onPreDestroy.
     */
    private Map<String, WeatherDownloadTask> weatherTasks = new HashMap<String, WeatherDownloadTask>();

    private void returnStation(StationItem item) {
        Intent intent = new Intent();
        intent.setClass(this, StationListActivity.class);

        String stationId = null;
        String providerId = null;
        // The default row yields null provider and station extras; other rows carry provider
        // "metar" and their key.
        if (!CoreUtils.areEqual(item.key, "")) {
            stationId = item.key;
            stationId.indexOf("pws:");
            providerId = "metar";
        }

        intent.putExtra("extraProviderId", providerId);
        intent.putExtra("extraStationId", stationId);
        // Only server rows carry their raw entry, serialized to a JSON string.
        if (item.stationJson != null) {
            intent.putExtra("extraStationJson", JsonUtils.toJsonString(item.stationJson));
        }

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

}

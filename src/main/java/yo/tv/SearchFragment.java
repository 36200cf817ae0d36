/*
 * Acts as its own leanback result provider. Each change or submit of the query starts one
 * JsonDownloadTask, and when it finishes, rows is filled with one header-only Row per result,
 * taking id and name from the JSON. Clicking a row resolves its location info, from
 * LocationInfoCollection or through a LocationInfoDownloadTask, and returnResult() then ends the
 * activity. At most one search task and one info task exist, and each listener detaches itself and
 * clears its field when its task finishes.
 */
package yo.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;

import app.core.DebugLog;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

/**
 * Location search of the TV app: every query goes to the location server given by the
 * activity's "extraLocationServerUrl", each result is one row, and a chosen result returns its
 * location id and name to the caller once its location info is known.
 */
public class SearchFragment extends androidx.leanback.app.SearchFragment implements androidx.leanback.app.SearchFragment.SearchResultProvider {
    private final ArrayObjectAdapter rows = new ArrayObjectAdapter(new LocationSearchAdapter());
    private JsonDownloadTask searchTask;
    private LocationInfoDownloadTask infoTask;
    private String pendingName;
    private String query;

    private final Listener<Event> searchListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // The listener is attached only to the current task, because search() detaches it from
            // a replaced task before cancelling, so searchTask is the one that finished.
            JsonDownloadTask task = searchTask;
            task.onFinishSignal.remove(this);
            searchTask = null;
            // A cancelled or failed search leaves the previous rows shown.
            if (task.isCancelled() || task.getError() != null) return;
            rows.clear();
            JsonElement json = task.getJson();
            // Rows are already cleared, so JSON that is not an array leaves the list empty.
            if (!(json instanceof JsonArray)) return;
            JsonArray array = (JsonArray) json;
            // An empty array shows a toast naming the stored query, and the list stays empty.
            if (array.isEmpty()) {
                Toast.makeText(getActivity(), LocaleManager.getFormattedString("Nothing was found for \"{0}\"", new String[] {query}), Toast.LENGTH_LONG).show();
            }
            for (int i = 0; i < array.size(); i++) {
                JsonElement item = array.get(i);
                String id = JsonUtils.findString(item, "geoname_id");
                String name = JsonUtils.findString(item, "value");
                // Entries missing geoname_id or value are skipped, so the row count can be below
                // the array size.
                if (id == null || name == null) continue;
                // The header item id holds the numeric location id, which select() turns back into
                // a normalized string.
                rows.add(new Row(new HeaderItem(LocationUtil.getLong(id), name)));
            }
        }
    };

    private final Listener<Event> infoListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            LocationInfoDownloadTask task = infoTask;
            task.onFinishSignal.remove(this);
            infoTask = null;
            if (task.isCancelled() || task.getError() != null) return;
            returnResult(task.getInfo());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSearchResultProvider(this);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> select((HeaderItem) item));
    }

    @Override
    public void onDestroy() {
        // Pending downloads are cancelled when the fragment goes; if a cancelled task still
        // signals, the listeners return at their cancelled check.
        if (searchTask != null) searchTask.cancel();
        if (infoTask != null) infoTask.cancel();
        super.onDestroy();
    }

    public void startSearch() {
        startRecognition();
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return rows;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        search(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return true;
    }

    private void search(String query) {
        if (searchTask != null) {
            searchTask.onFinishSignal.remove(searchListener);
            searchTask.cancel();
            searchTask = null;
        }
        // A null or blank query clears the results and starts nothing; the old search was already
        // dropped above.
        if (query == null || query.trim().isEmpty()) {
            rows.clear();
            return;
        }
        Intent intent = getActivity().getIntent();
        String url = LocationServer.geti().composeLocationSearchUrl(intent.getStringExtra("extraLocationServerUrl"),
                query, intent.getStringExtra("extraLanguage"), 30, "search");
        // Kept for the "nothing found" toast of this search.
        this.query = query;
        searchTask = new JsonDownloadTask(url);
        searchTask.setManual(true);
        searchTask.onFinishSignal.add(searchListener);
        searchTask.start();
    }

    private void select(HeaderItem item) {
        String locationId = LocationUtil.normalizeId(Long.toString(item.getId()));
        // The row's name is stored first because returnResult() reports it, also when the info
        // arrives later from the download.
        pendingName = item.getName();
        DebugLog.logInfo("TV search, selected " + locationId);
        // Info that is already known locally returns at once, without a download.
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info != null) {
            returnResult(info);
            return;
        }
        // A previous info download is detached and cancelled, so only the last chosen row can
        // finish the activity.
        if (infoTask != null) {
            infoTask.onFinishSignal.remove(infoListener);
            infoTask.cancel();
        }
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "TvSearch";
        infoTask = new LocationInfoDownloadTask(request, YoHost.getInstance().getModel().getLocationManager());
        infoTask.onFinishSignal.add(infoListener);
        infoTask.start();
    }

    private void returnResult(LocationInfo info) {
        Intent result = new Intent();
        // The caller gets the info's id and the selected row's name, and the activity then
        // finishes with RESULT_OK.
        result.putExtra("extraLocationId", info.getId());
        result.putExtra("extraName", pendingName);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}

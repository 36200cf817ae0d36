/*
 * Keeps the on-device index and the user-action record in step with the selected location. start
 * subscribes to location-manager changes and indexes at once. Each change re-resolves the selected
 * location; only when the resolved id differs from the last one does it end the running view
 * action, push one document with a title and URL, and start a new view action with the same pair.
 * stop unsubscribes and ends any running action, so start and stop are expected to alternate.
 */
package yo.activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import app.core.DebugLog;
import app.core.SystemContext;
import app.util.DeviceUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

class AppIndexController
{
    private final MainFragment fragment;
    /**
     * Resolved id of the location last handled; compared on every change so that repeated events
     * for the same location do nothing.
     */
    private String indexedLocationId;
    private Listener<Event> locationListener = event -> {
        indexCurrentLocation();
    };
    /**
     * View action started for the indexed location; non-null from its start until the next
     * location switch or stop.
     */
    private Action indexAction;
    /**
     * Ends the running view action and clears it; stop calls it only when one is running.
     */
    private void endAction()
    {
        FirebaseUserActions fua;
        if (this.indexAction == null) {
            DebugLog.failWithStack("myAppIndexAction is null");
            return;
        }
        fua = FirebaseUserActions.getInstance();
        fua.end(this.indexAction);
        this.indexAction = null;
    }
    public AppIndexController(MainFragment fragment)
    {
        this.fragment = fragment;
    }

    public void start()
    {
        LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
        lm.onChange.add(locationListener);
        indexCurrentLocation();
    }

    public void stop()
    {
        LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
        lm.onChange.removeListener(locationListener);
        if (indexAction != null)
        {
            endAction();
        }
    }

    public void release()
    {
    }

    private void indexCurrentLocation()
    {
        // Drains pending work queued on the main-thread dispatcher before the selection is read.
        SystemContext.getInstance().mainThreadDispatcher.runPending();

        LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
        String selectedId = lm.getSelectedId();
        String locationId = lm.resolveId(selectedId);
        if (CoreUtils.areEqual(indexedLocationId, locationId)) return;

        if (indexAction != null) {
            FirebaseUserActions fua = FirebaseUserActions.getInstance();
            fua.end(indexAction);
            indexAction = null;
        }

        // The id is recorded before the lookup below, so a location whose info is missing is not
        // retried until the selection moves to another id.
        this.indexedLocationId = locationId;


        String text = LocaleManager.getString("Weather");
        String url = "http://weatherapp.example/weather.php";
        // Home keeps the generic title and URL; any other location appends its title and a
        // location_id query, e.g. id 42 gives a URL ending in ?location_id=42.
        if (locationId != null && !"#home".equals(selectedId))
        {
            LocationInfo info = LocationInfoCollection.geti().get(locationId);
            if (info == null)
            {
                DebugLog.logSevere("info missing for locationId=" + locationId + ", skipped");
                return;
            }
            text += " " + info.formatTitle();
            url += "?location_id=" + locationId;
        }

        String appUrl = url;

        this.fragment.getActivity().getPackageName();

        Indexable webPageToAdd = Indexables.digitalDocumentBuilder()
                .setName(text)
                .setUrl(appUrl)
                .build();

        FirebaseAppIndex index = FirebaseAppIndex.getInstance();
        Task updateTask = index.update(new Indexable[] { webPageToAdd });

        updateTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            public void onSuccess(Void result)
            {
            }
        });

        // Failures are only logged, and not on emulators; the view action below is started whether
        // or not the update succeeds.
        updateTask.addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception e)
            {
                if (!DeviceUtils.isEmulator())
                {
                    DebugLog.logSevere("App Indexing API: Failed to add note to index. " + e.getMessage());
                }
            }
        });

        indexAction = Actions.newView(text, appUrl);
        FirebaseUserActions.getInstance().start(indexAction);
    }
}

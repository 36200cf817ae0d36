/*
 * Shows a leanback error screen with a spinner while a LocationInfo for locationId downloads, then
 * reports through resultSignal and removes itself. The caller sets locationId and locationName
 * before the fragment starts. onCreate adds the ProgressFragment, and onStart launches the
 * download task. downloadListener handles the task's finish: it removes the spinner, then either
 * detaches on cancellation, turns the page into a retry screen on error, or finishes.
 * finishLoading is the only place resultSignal is dispatched, and onStop calls it whenever loading
 * has not finished yet.
 */
package yo.tv;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.leanback.app.ErrorFragment;

import app.server.config.ServerConfig;
import app.core.DebugLog;
import app.events.Signal;

import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class LocationInfoLoadFragment extends ErrorFragment {
    public Signal resultSignal = new Signal();
    public String locationId;
    public String locationName;
    public LocationInfo info;
    private ProgressFragment progressFragment;
    private LocationInfoDownloadTask downloadTask;
    private boolean finished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set before the download starts, so the screen reads as loading from the
        // first frame.
        setTitle((CharSequence) getLoadingTitle());
        progressFragment = new ProgressFragment();
        getFragmentManager().beginTransaction().add(R.id.main_dock, progressFragment).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start must begin with no task in flight; a leftover task is treated as an error.
        if (downloadTask != null) {
            throw new RuntimeException("myInfoLoadTask is not null");
        }
        // With no id, debug builds throw. Other builds log an assertion and finish at once, so the
        // caller still receives resultSignal.
        if (locationId == null) {
            if (Debug2.isDebug) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            DebugLog.analyticsAssertLabeled("LocationInfoLoadFragment.doStart(), locationId=null", Log2.getStackTrace());
            finishLoading();
            return;
        }
        ServerConfig.requireInstance().buildRequestUrl().append("&id=").append(locationId);

        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "LocationInfoLoadFragment";
        downloadTask = new LocationInfoDownloadTask(request, locationManager);
        // The listener is registered before start(), so even a task that finishes during start is
        // observed.
        downloadTask.onFinishSignal.add(downloadListener);
        downloadTask.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!finished) {
            finishLoading();
        }
    }

    private Listener downloadListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent)event;
            // commitAllowingStateLoss avoids the IllegalStateException a normal commit throws if
            // the finish arrives after the state has been saved.
            getFragmentManager().beginTransaction().remove(progressFragment).commitAllowingStateLoss();
            // info is read before the branches, so it holds whatever the task returned even on
            // cancel or error.
            info = downloadTask.getInfo();
            // In this class, cancellation comes only from finishLoading, which has already
            // dispatched the result, so here the task is only detached.
            if (downloadTask.isCancelled()) {
                downloadTask.onFinishSignal.remove(this);
                downloadTask = null;
                return;
            }
            // On error the event's default handling is prevented and the retry screen is shown.
            // The task and this listener stay attached, so a later finish from the same task comes
            // back here.
            if (downloadTask.getError() != null) {
                e.preventDefault();
                showNetworkError(e.getErrorCallback(), downloadTask.getError());
                return;
            }
            downloadTask.onFinishSignal.remove(this);
            downloadTask = null;
            finishLoading();
        }
    };

    private String getLoadingTitle() {
        // For example, a name of Oslo gives "Oslo - " followed by the localized "Loading" and
        // "...".
        return locationName + " - " + LocaleManager.getString("Loading") + "...";
    }

    private void showNetworkError(TaskEvent.ErrorCallback onRetry, Exception error) {
        setTitle((CharSequence) locationName);
        setImageDrawable(getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setMessage(LocaleManager.getString("Network error"));
        setDefaultBackground(true);
        setButtonText(LocaleManager.getString("Retry"));
        // Retry restores the loading title before calling the task's error callback, so the screen
        // reads as loading again.
        setButtonClickListener(view -> {
            setTitle((CharSequence) getLoadingTitle());
            onRetry.onResult(true, true);
        });
    }

    private void finishLoading() {
        // Set first, so the onStop check does not call this method a second time.
        finished = true;
        if (downloadTask != null && downloadTask.isRunning()) {
            downloadTask.cancel();
        }
        // The payload is null; listeners read the info field instead.
        resultSignal.dispatch(null);
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        getFragmentManager().popBackStack();
    }

    public static class ProgressFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ProgressBar progressBar = new ProgressBar(container.getContext());
            // Only a FrameLayout container gets explicit spinner dimensions with CENTER gravity;
            // other containers apply their own defaults.
            if (container instanceof FrameLayout) {
                // For proper centering in the FrameLayout
                Resources res = getResources();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        res.getDimensionPixelSize(R.dimen.spinner_width),
                        res.getDimensionPixelSize(R.dimen.spinner_height), Gravity.CENTER);
                progressBar.setLayoutParams(layoutParams);
            }
            return progressBar;
        }
    }
}

/*
 * Starts activities for a result from a fragment and sends each result back by its request code. A
 * code with a listener registered through register goes to that listener. Otherwise a code equal
 * to defaultCode goes to the shared listeners signal. Any other code is reported as unhandled. The
 * host must pass its activity results to handleResult for any of this to happen.
 */
package app.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

public class ActivityResultController {
    /**
     * Per-code listeners. put replaces an earlier listener for the same code, and handleResult
     * never removes them, so each one fires for every result on its code until clear.
     */
    private SparseArray<Listener<Result>> callbacks;
    private int defaultCode;
    public Signal<Result> listeners;
    /**
     * Points to the same Signal object as listeners, so subscribing through either field is the
     * same.
     */
    public Signal<Result> onResult;

    public static class Result {
        public Intent data;
        public Object[] extras;
        /**
         * Both succeeded and success hold the same flag, and data and intent hold the same Intent.
         */
        public int resultCode;
        public boolean succeeded;
        public boolean success;
        public Intent intent;
    }

    public ActivityResultController() {
        this.listeners = new Signal<>();
        this.callbacks = new SparseArray<>();
        // 17 is used as the default code when the caller gives none.
        this.defaultCode = 17;
        this.onResult = this.listeners;
    }

    public ActivityResultController(int defaultCode) {
        this.listeners = new Signal<>();
        this.callbacks = new SparseArray<>();
        this.defaultCode = 17;
        this.defaultCode = defaultCode;
        this.onResult = this.listeners;
    }

    public void clear() {
        this.listeners.removeAll();
        this.callbacks.clear();
    }

    public void start(Fragment fragment, Intent intent) {
        startWithCode(this.defaultCode, fragment, intent);
    }

    /**
     * If no activity can handle the intent, the exception is logged and a short toast is shown.
     * Nothing is dispatched, so listeners already added stay in place.
     */
    public void startWithCode(int requestCode, Fragment fragment, Intent intent) {
        DebugLog.logDebugFormatIfEnabled("ActivityResultController", "start: code=%d, %s", Integer.valueOf(requestCode), intent);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            DebugLog.logThrowable(e);
            Toast.makeText(fragment.getActivity(), LocaleManager.getString("Error"), 0).show();
        }
    }

    /**
     * succeeded is true only when resultCode is -1 (Activity.RESULT_OK). For example, resultCode 0
     * (RESULT_CANCELED) gives false.
     */
    private static Result buildResult(int requestCode, int resultCode, Intent data, Object... extras) {
        Result result = new Result();
        result.data = data;
        boolean succeeded = true;
        if (-1 != resultCode) {
            succeeded = false;
        }
        result.succeeded = succeeded;
        result.success = succeeded;
        result.intent = data;
        result.extras = extras;
        result.resultCode = resultCode;
        return result;
    }

    private void dispatch(int requestCode, int resultCode, Intent data, Object... extras) {
        Result result = buildResult(requestCode, resultCode, data, extras);
        this.listeners.dispatch(result);
        // Clearing after dispatch makes the default-code subscribers one-shot, so they must be
        // added again before the next start.
        this.listeners.removeAll();
    }

    public void register(int requestCode, Listener<Result> listener) {
        this.callbacks.put(requestCode, listener);
    }

    /**
     * A registered per-code listener wins even for the default code, which would then bypass the
     * listeners signal. Returning false lets the caller pass unknown codes elsewhere.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data, Object... extras) {
        DebugLog.logDebugFormatIfEnabled("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", Integer.valueOf(requestCode), Integer.valueOf(resultCode), data);
        if (this.callbacks.get(requestCode) != null) {
            this.callbacks.get(requestCode).onEvent(buildResult(requestCode, resultCode, data, extras));
            return true;
        } else if (requestCode != this.defaultCode) {
            return false;
        } else {
            dispatch(requestCode, resultCode, data, extras);
            return true;
        }
    }

    /**
     * startActivity, startActivityForResult and startChooser without a code all go through the
     * default code and the shared signal.
     */
    public void startActivity(Fragment fragment, Intent intent) {
        start(fragment, intent);
    }

    public void startActivity(int requestCode, Fragment fragment, Intent intent) {
        startWithCode(requestCode, fragment, intent);
    }

    public void startActivityForResult(Fragment fragment, Intent intent) {
        start(fragment, intent);
    }

    public void startChooser(Fragment fragment, Intent intent) {
        start(fragment, intent);
    }

    public void dispose() {
        clear();
    }
}

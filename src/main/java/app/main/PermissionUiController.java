/*
 * Asks for runtime permissions through a fragment or an activity and hands per-permission grant
 * results to callbacks. defaultCallbacks holds long-lived handlers, one per code. callbacks holds
 * one-shot handlers for requests that are still in flight. requestWithCallback answers right away
 * when nothing needs asking, and otherwise opens the system dialog. The host must send its
 * onRequestPermissionsResult to handleResult so the stored callback can run.
 */
package app.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;


import app.core.DebugLog;

import rs.lib.core.Analytics2;
import java.util.Arrays;

public class PermissionUiController {
    private Activity activity;
    /**
     * One-shot callbacks. Each is stored only while its code has no default callback and is
     * removed when its result arrives.
     */
    private SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    /**
     * Persistent callbacks. They are never removed except by release, so they serve every request
     * on their code.
     */
    private SparseArray<PermissionCallback> defaultCallbacks = new SparseArray<>();
    private Fragment fragment;

    public PermissionUiController(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionUiController(Activity activity) {
        this.activity = activity;
    }

    /**
     * After this the controller holds no host, and callbacks is null, so it should be the last
     * call on the instance.
     */
    public void release() {
        this.fragment = null;
        this.activity = null;
        this.callbacks.clear();
        this.callbacks = null;
        this.defaultCallbacks.clear();
    }

    /**
     * Rejects a code that already has a default callback or a pending one, which keeps the two
     * maps apart.
     */
    public void registerDefault(int requestCode, PermissionCallback permissionCallback) {
        if (this.defaultCallbacks.get(requestCode) != null) {
            throw new IllegalArgumentException("Default callback already registered for " + requestCode);
        } else if (this.callbacks.get(requestCode) == null) {
            this.defaultCallbacks.put(requestCode, permissionCallback);
        } else {
            throw new IllegalArgumentException("Callback already registered for " + requestCode);
        }
    }

    public boolean hasDefaultCallback(int requestCode) {
        return this.defaultCallbacks.get(requestCode) != null;
    }

    /**
     * The fragment's activity takes priority; the stored activity is used only when no fragment
     * was given.
     */
    public Activity getHost() {
        Fragment fragment = this.fragment;
        return fragment != null ? fragment.getActivity() : this.activity;
    }

    /**
     * Needs registerDefault to have been called first for this code; otherwise it throws
     * IllegalStateException.
     */
    public void request(int requestCode, String[] permissions) {
        DebugLog.logDebugFormat("PermissionUiController", "requestPermissions: code=%d, perm=%s", Integer.valueOf(requestCode), Arrays.toString(permissions));
        PermissionCallback permissionCallback = this.defaultCallbacks.get(requestCode);
        if (permissionCallback != null) {
            requestWithCallback(requestCode, permissions, permissionCallback);
            return;
        }
        throw new IllegalStateException("No default callback for request code " + requestCode);
    }

    /**
     * Below API 23 permissions are granted at install, so every result is reported as 0
     * (PERMISSION_GRANTED) without asking.
     */
    @TargetApi(23)
    public void requestWithCallback(int requestCode, String[] permissions, PermissionCallback permissionCallback) {
        DebugLog.logDebugFormat("PermissionUiController", "requestPermissions: code=%d, perm=%s", Integer.valueOf(requestCode), Arrays.toString(permissions));
        int[] grantResults = new int[permissions.length];
        if (Build.VERSION.SDK_INT < 23) {
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = 0;
            }
            permissionCallback.onResult(grantResults);
            return;
        }
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            Activity host = this.activity;
            if (host == null) {
                host = this.fragment.getActivity();
            }
            // checkSelfPermission returns 0 for granted and -1 for denied. With two permissions
            // where the second is denied, allGranted ends false and the dialog is shown.
            grantResults[i] = ContextCompat.checkSelfPermission(host, permission);
            allGranted = allGranted && grantResults[i] == 0;
        }
        // When everything is already granted, the callback runs at once and nothing is stored.
        if (allGranted) {
            permissionCallback.onResult(grantResults);
            return;
        }
        // A default callback will already receive the result. Otherwise the one-shot callback is
        // stored, and registerCallback throws if a request on this code is still outstanding.
        if (this.defaultCallbacks.get(requestCode) == null) {
            registerCallback(requestCode, permissionCallback);
        }
        Fragment fragment = this.fragment;
        if (fragment != null) {
            // The result arrives later through the host's onRequestPermissionsResult, not from
            // this call.
            fragment.requestPermissions(permissions, requestCode);
        } else {
            this.activity.requestPermissions(permissions, requestCode);
        }
    }

    public boolean hasCallback(int requestCode) {
        return this.callbacks.get(requestCode) != null;
    }

    private void registerCallback(int requestCode, PermissionCallback permissionCallback) {
        if (!hasCallback(requestCode)) {
            this.callbacks.put(requestCode, permissionCallback);
            return;
        }
        throw new IllegalStateException("Permission is already being requested on this code, requestCode=" + requestCode);
    }

    /**
     * Resolves the callback for the code, logging fine-location outcomes first. An unknown code
     * throws.
     */
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat("PermissionUiController", "onRequestPermissionsResult: code=%d", Integer.valueOf(requestCode));
        boolean granted = true;
        // Only the first permission is checked for analytics. An empty array skips tracking, and a
        // non-zero first result counts as denied.
        if (permissions.length != 0 && "android.permission.ACCESS_FINE_LOCATION".equals(permissions[0])) {
            if (grantResults[0] != 0) {
                granted = false;
            }
            Analytics2.trackEvent(granted ? "geo_location_access_allowed" : "geo_location_access_denied", null);
        }
        PermissionCallback defaultCallback = this.defaultCallbacks.get(requestCode);
        PermissionCallback pendingCallback = this.callbacks.get(requestCode);
        if (pendingCallback != null || defaultCallback != null) {
            PermissionCallback callback = defaultCallback;
            // A pending callback takes precedence over the default one and is removed, so the code
            // can be requested again.
            if (pendingCallback != null) {
                this.callbacks.remove(requestCode);
                callback = pendingCallback;
            }
            callback.onResult(grantResults);
            return;
        }
        throw new IllegalStateException("callback not found for code, requestCode=" + requestCode);
    }

    public Activity getActivity() {
        return getHost();
    }

    /**
     * Also true for codes that have only a default callback, even with no request in flight.
     */
    public boolean isPending(int requestCode) {
        return hasCallback(requestCode) || hasDefaultCallback(requestCode);
    }

    /**
     * request with a callback, requestPermissions and onRequestPermissionsResult are aliases that
     * pass straight through.
     */
    public void request(int requestCode, String[] permissions, PermissionCallback permissionCallback) {
        requestWithCallback(requestCode, permissions, permissionCallback);
    }

    public void requestPermissions(int requestCode, String[] permissions, PermissionCallback permissionCallback) {
        requestWithCallback(requestCode, permissions, permissionCallback);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handleResult(requestCode, permissions, grantResults);
    }

    public void dispose() {
        release();
    }

    public boolean accepts(int requestCode) {
        return isPending(requestCode);
    }
}

/*
 * Base fragment that builds its view only if the host BaseActivity's startup condition was done
 * when the fragment was created, and releases content only in that case. Each onAttach dispatches
 * this fragment to observers, and onDestroy clears them. Subclasses supply createContentView and
 * may override isReusable, consumesBackPress and releaseContent, which the host activity consults.
 */
package app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.DebugLog;
import app.events.Signal;

public abstract class BaseFragment extends Fragment {
    public static boolean logEnabled;
    public Signal<Fragment> observers = new Signal<>();
    /**
     * Captured once in onCreate; later changes in the host's readiness do not affect this fragment
     * instance.
     */
    private boolean activityReady;
    /**
     * Applied through setHasOptionsMenu only in onCreateView, so setMenuEnabled takes effect only
     * if it is called before the view is created.
     */
    private boolean hasOptionsMenu;
    private String logTag = getClass().getSimpleName();

    /**
     * This casts to BaseActivity and calls isDone on the startup condition; a host with a null
     * condition is treated as ready.
     */
    private boolean isActivityReady() {
        // The host must be a BaseActivity, or this cast throws; a fragment with no activity counts
        // as not ready.
        BaseActivity activity = (BaseActivity) getActivity();
        return activity != null
                && (activity.getStartupCondition() == null || activity.getStartupCondition().isDone());
    }

    protected <T extends View> T findView(int id) {
        return getActivity().findViewById(id);
    }

    protected void setScreenTitle(String title) {
        getActivity().setTitle(title);
    }

    protected Intent getActivityIntent() {
        return getActivity().getIntent();
    }

    public String getLogTag() {
        return this.logTag;
    }

    protected void refreshOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onAttach");
        }
        this.observers.dispatch(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onCreate");
        }
        this.activityReady = isActivityReady();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onCreateView");
        }

        View contentView = null;
        // If the host was not ready, this returns null, so the fragment has no view;
        // createContentView is never called in that case.
        if (this.activityReady) {
            setHasOptionsMenu(this.hasOptionsMenu);
            contentView = createContentView(inflater, container, savedInstanceState);
        }

        return contentView;
    }

    @Override
    public final void onDestroy() {
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onDestroy");
        }
        if (activityReady) {
            releaseContent();
        }
        // Observers are cleared after releaseContent has run, so none of them outlives the
        // fragment.
        observers.removeAll();
        super.onDestroy();
    }

    public abstract View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle);

    /**
     * Returning false makes the host's onCreate remove this fragment on recreation, so
     * createFragment builds a fresh one.
     */
    protected boolean isReusable() {
        return true;
    }

    @Override
    public void onPause() {
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onStart");
        }
    }

    @Override
    public void onStop() {
        if (logEnabled) {
            DebugLog.logDebug(this.logTag, "onStop");
        }
        super.onStop();
    }

    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void releaseContent() {
    }

    public void setMenuEnabled(boolean v) {
        this.hasOptionsMenu = v;
    }

    /**
     * Return true to stop the host's onBackPressed from running its own back handling.
     */
    public boolean consumesBackPress() {
        return false;
    }

    /**
     * Needs the fragment to be attached; it sets the result on the host and then finishes it.
     */
    protected void finishWithResult(int resultCode, Intent resultData) {
        Activity activity = getActivity();
        activity.setResult(resultCode, resultData);
        activity.finish();
    }
}

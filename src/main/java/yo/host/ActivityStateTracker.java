package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.AnalyticsSink;

/**
 * Listens Activity lifecycle changes and keeps track of the top-level state in terms of the whole application.
 * If there are no Activities at all, activities were not started or all are destroyed then the state is background 
 */
public class ActivityStateTracker implements Application.ActivityLifecycleCallbacks {
	private static String logTag = "ActivityLifecycle";
	private int resumedCount;
	private int startedCount;
	public static int STATE_FOREGROUND = 1; // foreground state means that activities are started, at least one is resumed (can de seen and accept input)
	public static int STATE_VISIBLE = 2; // visible state means that at least one activity is started and none are are resumed
	public static int STATE_BACKGROUND = 3; // background state means that none of the activities are visible (started)
	public Signal stateListeners = new Signal();
	public int state = STATE_BACKGROUND;
	
	/**
	 * Resumed activities must also be started; a resumed count with nothing started is treated as
	 * a broken lifecycle sequence.
	 */
	private int computeState() {
		if (startedCount == 0 && resumedCount == 0) return STATE_BACKGROUND;
		
		if (resumedCount > 0) {
			if (startedCount == 0) throw new IllegalStateException("started=" + 0 + " and resumed=" + resumedCount);
			return STATE_FOREGROUND;
		}
		
		if (startedCount > 0) {
			return STATE_VISIBLE;
		}
		
		throw new IllegalStateException("started=" + startedCount + ", resumed=" + resumedCount);
	}
	
	private void updateState() {
		if (resumedCount < 0) throw new RuntimeException("resumed < 0");
		if (startedCount < 0) throw new RuntimeException("started < 0");
		
		int state = computeState();
		// Listeners fire only on an actual state change, not on every lifecycle callback.
		if (this.state == state) return;
		this.state = state;
		logMessage("change, this.state=" + this.getStateName(state));

        stateListeners.dispatch(null);
	}
	
	public String getStateName(int state) {
		if (state == STATE_FOREGROUND) return "foreground";
		
		if (state == STATE_VISIBLE) return "visible";
		
		if (state == STATE_BACKGROUND) return "background";
		
		throw new IllegalStateException("Unexpected state=" + state);
	}
	

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) 
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity) 
	{
	}

	@Override
	public void onActivityPaused(Activity activity) {
		logMessage("paused, Activity=" + activity);
		// A pause without a matching resume is reported and ignored, so the counter never goes
		// negative here.
		if (resumedCount == 0) {
			DebugLog.analyticsAssert("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
		}
		else {
			--resumedCount;
		}
		
		updateState();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		logMessage("resumed, Activity=" + activity);
		++resumedCount;
		updateState();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		++startedCount;
		// The state update runs before logging, so listeners see the new state first.
		updateState();
		logMessage("started, Activity=" + activity);
	}

	@Override
	public void onActivityStopped(Activity activity) 
	{
		--startedCount;
		logMessage("stopped, Activity=" + activity);
		// When the last activity stops, any leftover resumed count is reported and reset so the
		// state can return to background.
		if (startedCount == 0) {
			if (resumedCount > 0) {
				DebugLog.analyticsAssertLabeled("stopped(), started=0, resumed>0", "started=0 and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
				resumedCount = 0;
			}
		}
		updateState();
	}
	
	
	private void logMessage(String message)
	{
        Log.d(logTag, message);
	}




	/**
	 * Where screens report which screen is shown: the host's analytics.
	 */
	public AnalyticsSink getScreenTracker() {
		return YoHost.getInstance().analytics;
	}
}

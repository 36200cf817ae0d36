/*
 * Keeps a process-wide singleton that init creates once from an Android Context: it builds a
 * Handler on the main looper, wraps it in a MainThreadDispatcher registered with
 * ControllerRegistry as the main controller, publishes the context to AppContext, then runs
 * DisplayInfo.init. All other access goes through getInstance, which throws until init has run.
 * The instance also serves assets, preferences, network and power state, and a clock that callers
 * may override, announcing each override on changeListeners.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import app.events.Signal;
import app.eventloop.MainThreadDispatcher;
import rs.lib.core.AppContext;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.time.TimeFormat;
import rs.lib.time.TimeFormatter;

public class SystemContext {
	
	public static SystemContext instance;
	private Context context;
	private Handler handler;
	public Signal changeListeners = new Signal();
	public static String versionName;
    public static boolean libraryLoadFailed = false;
    private TimeFormat defaultClock;
    private TimeFormat customClock;
    public MainThreadDispatcher mainThreadDispatcher;

	/**
	 * A null context throws before anything is stored, leaving instance null.
	 */
	private SystemContext(Context context) {
        if (context == null) {
            throw new RuntimeException("context is null");
        }
		this.context = context;
        this.handler = new Handler(context.getMainLooper());
        mainThreadDispatcher = new MainThreadDispatcher(handler);
        // The dispatcher is registered against the thread calling init, which matches the
        // Handler's main looper only when init runs on the main thread.
        ControllerRegistry.register(mainThreadDispatcher, Thread.currentThread());
        ControllerRegistry.mainController = mainThreadDispatcher;
        AppContext._context = context;
	}
	
	public static void init(Context context) {
		// A second init is ignored apart from a severe log, so its context is dropped and
		// DisplayInfo is not measured again.
		if (instance != null) {
			DebugLog.logSevere("RsSystemContext() called for the second time");
			return;
		}
		instance = new SystemContext(context);
		DisplayInfo.init(context);
	}
	
	public static SystemContext get() {
		return getInstance();
	}

	public static SystemContext geti() {
		return getInstance();
	}

	public static SystemContext getInstance() {
		if (instance == null) {
			throw new RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
		}
		return instance;
	}
	
	public AssetManager getAssets() {
		return context.getAssets();
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public Handler getHandler() {
		return this.handler;
	}
	
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	public void setClock(TimeFormat clock) {
		// Passing null clears the override so getClock falls back to the default; listeners get a
		// null event either way.
		customClock = clock;
		changeListeners.dispatch(null);
	}
	
	public TimeFormat getClock() {
		if (customClock != null) {
			return customClock;
		}
		// The default format is fetched once and reused afterwards.
		if (defaultClock == null) {
            defaultClock = TimeFormatter.getTimeFormat();
        }
        return defaultClock;
    }

	/**
	 * Requires Manifest.permission.ACCESS_NETWORK_STATE
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager =
				(ConnectivityManager)getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null and so false.
		return activeNetInfo != null && activeNetInfo.isConnected();
	}

	public boolean isNetworkAvailable() {
		return isNetworkConnected();
	}

    public MainThreadDispatcher getMainThreadController() {
        return mainThreadDispatcher;
    }

    public void checkMainThread() {
        // Throws IllegalThreadStateException whenever the dispatcher reports a thread other than
        // the main one.
        if (!mainThreadDispatcher.isMainThread()) {
            throw new IllegalThreadStateException();
        }
    }

    public boolean isMainThread() {
        return mainThreadDispatcher.isMainThread();
    }

    /**
     * Name of a resource that was found missing at start-up; the main screen then shows an error
     * instead of loading.
     */
    public static String missingResourceName;

    /**
     * True while the screen is on and the user can interact with the device.
     */
    public boolean isInteractive() {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
}

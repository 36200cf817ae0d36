/*
 * Resets process-wide state before calling YoWindowApplication.onCreate, so each test in a sandbox
 * starts as a fresh process would. It gives ModelTestEnv a new weather manager, clears the statics
 * of the host, the model and WorkManager by reflection, and resets MainActivity and DisplayInfo
 * flags. It also sets the process name and network capabilities that WorkManager checks, and
 * registers the external storage documents provider. All of this must come before super.onCreate,
 * which builds the host again.
 */
package yo.host;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.core.DisplayInfo;
import app.core.SystemContext;
import app.units.UnitManager;
import yo.activity.MainActivity;
import yo.host.migration2.HostLoadTask;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.repository.YoRepository;

/**
 * Robolectric creates this in place of the manifest's YoWindowApplication (a class named "Test" + the
 * application's name). A process runs Application.onCreate once, but Robolectric keeps the statics of
 * one sandbox from test to test: the host's singletons are let go first, so each test starts the host anew.
 */
public class TestYoWindowApplication extends YoWindowApplication {

    @Override
    public void onCreate() {
        ModelTestEnv.newWeatherManager();
        // A cleared field takes null, or false for a primitive boolean. Each name must match a
        // declared field exactly; otherwise the start fails with IllegalStateException.
        clear(YoHost.class, "instance");
        clear(YoRepository.class, "ourInstance");
        clear(OptionsDatabase.class, "ourInstance");
        clear(HostLoadTask.class, "initialized");
        clear(SystemContext.class, "instance");
        clear(UnitManager.class, "instance");
        set(MainActivity.class, "ourIsDestroyed", Boolean.TRUE);
        // a TV screen marks the display as a desktop one; a new process starts without
        set(DisplayInfo.class, "isDesktop", Boolean.FALSE);
        // Both WorkManager statics are dropped, so no instance bound to the previous test's
        // application survives.
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(CheckShowcaseVersionTask.class, "ourIsRunning");
        // a new process knows no file provider paths, which name the previous test's folders
        set(FileProvider.class, "sCache", new HashMap<>());
        // Android names the process after the package when the manifest names none; Robolectric leaves
        // it unset, and WorkManager then takes this for a secondary process and runs no work here.
        getApplicationInfo().processName = getPackageName();
        // The phone is online: Robolectric's network is connected but lacks the validated capability
        // of a working connection, which WorkManager's network constraint asks for.
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // The active network gets capabilities with both INTERNET and VALIDATED set.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Registered before super.onCreate, so the provider resolves from the app's very first
        // call.
        ExternalStorageDocuments.register();
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) {
        set(type, name, null);
    }

    /**
     * Writes a static field by reflection. A null for a primitive boolean becomes false, because
     * Field.set cannot unbox null. A missing or inaccessible field surfaces as
     * IllegalStateException.
     */
    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value == null && field.getType() == boolean.class ? Boolean.FALSE : value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Application entry point that starts the host unless the process name contains ":Metrica", and
 * that gives WorkManager its configuration when WorkManager asks for it.
 */
package yo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import java.util.List;

import yo.host.worker.WorkConfigProvider;

public class YoWindowApplication extends Application implements androidx.work.Configuration.Provider {

    /**
     * Finds this process's name by matching its pid in the running process list. Returns null when
     * the list is null or holds no match.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
            return null;

        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid)
                return processInfo.processName;
        }

        return null;

    }

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return WorkConfigProvider.createConfiguration();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// Configuration changes can arrive in a process where the host was never started, so they
		// are dropped until YoHost is initialized.
		if (!YoHost.isInitialized()) return;
		YoHost.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = getCurrentProcessName();
        // A null name counts as a normal process, so the host still starts when the lookup fails.
        boolean metricaProcess = processName != null && processName.contains(":Metrica");
        if (!metricaProcess) {
            YoHost.start(this);
        }
    }
}

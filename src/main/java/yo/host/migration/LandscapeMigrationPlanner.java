/*
 * Decides which one-time startup migrations to add to a task group. It checks the app edition, the
 * platform API level, the version code recorded at install, and preference flags that each task
 * sets when it is done. Each of the four tasks is added only when its checks pass, except the
 * provider id migration, which is added every time. Tasks are added in this order: the reference
 * rename, the weather database removal, the provider id move, and the landscape move.
 */
package yo.host.migration;

import android.content.Context;
import android.os.Build;

import app.core.SystemContext;

import rs.lib.mp.file.RunnableTask;
import rs.lib.mp.task.TaskGroup;

import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.options.GeneralOptions;

public class LandscapeMigrationPlanner {
    private Context context = SystemContext.getInstance().getContext();

    public void addTasks(TaskGroup group) {
        // Added only for the unlimited edition, on API levels below 29, for installs recorded
        // below code 694, and only until that task sets its done flag in doFinish.
        if (HostConfig.edition == HostConfig.Edition.UNLIMITED) {
            if (Build.VERSION.SDK_INT < 29) {
                if (GeneralOptions.getInstallVersionCode() < 694) {
                    if (!GeneralOptions.getPrefBoolean("unlimited_landscape_references_migrated", false)) {
                        group.add(new UnlimitedLandscapeReferencesRenameTask());
                    }
                }
            }
        }

        // Deletes the weather database together with its SQLite shared-memory and write-ahead-log
        // companion files, so no stale journal is left next to a missing database. The flag is set
        // after the deletes, which keeps this to one run.
        if (GeneralOptions.getInstallVersionCode() < 655) {
            if (!GeneralOptions.getPrefBoolean("weather_database_droped", false)) {
                group.add(new RunnableTask() {
                    @Override
                    protected void doRun() {
                        Context context = LandscapeMigrationPlanner.this.context;

                        context.getDatabasePath("weather.db").delete();
                        context.getDatabasePath("weather.db-shm").delete();
                        context.getDatabasePath("weather.db-wal").delete();
                        GeneralOptions.setPrefBoolean("weather_database_droped", true);
                    }
                });
            }
        }

        group.add(new ProviderIdMigrationTask());

        // isMoveNeeded already checks for stored landscapes, so this second check repeats the same
        // condition.
        boolean moveLandscapesNeeded = MoveLandscapesToPermittedStorageTask.isMoveNeeded(context)
                && YoHost.getInstance().getModel().getLandscapeController().hasStoredLandscapes();

        if (moveLandscapesNeeded) {
            group.add(new MoveLandscapesToPermittedStorageTask());
        }
    }
}

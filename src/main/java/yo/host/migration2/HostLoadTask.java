/*
 * Runs app startup as a task group. doInit queues the remote config load, the locale task and the
 * options load, then sets up the main thread executor, the options database and the location
 * repository with protection and database storing switched off. Once options have loaded, an
 * InitServicesTask is added to build the host model. When that task finishes, enableProtection
 * turns the guards and storing back on, and the landscape migration tasks are appended. doInit may
 * run only once per process.
 */
package yo.host.migration2;

import app.core.SystemContext;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

import yo.host.migration.LandscapeMigrationPlanner;
import yo.host.options.OptionsLoadTask;
import yo.host.remoteconfig.RemoteConfigLoadGroup;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.host.worker.MainThreadExecutor;
import yo.host.worker.WeatherCachePurgeWorker;
import yo.host.YoHost;
import yo.host.model.HostModel;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

public class HostLoadTask extends TaskGroup {

    /**
     * Static, so a second HostLoadTask in the same process fails in doInit.
     */
    private static boolean initialized = false;
    /**
     * Runs after InitServicesTask, once the model exists, and enables protection before the
     * migration tasks are queued.
     */
    private Task2.FinishCallback finishListener = (TaskEvent e) -> {
        enableProtection();
        addStartupTask();
    };

    /**
     * Called from InitServicesTask. It creates and initializes the host model, registers it with
     * YoHost, then queues background workers; the showcase check is queued only when showcases are
     * enabled.
     */
    final void initServices() {
        HostModel config = new HostModel();
        config.initialize();
        YoHost.getInstance().setModel(config);

        if (LandscapeShowcaseRepository.sIsEnabled) {
            CheckShowcaseVersionWorker.enqueue(YoHost.getInstance().getContext());
        }

        WeatherCachePurgeWorker.enqueue(YoHost.getInstance().getContext());
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
    }

    @Override
    protected void doInit() {
        if (initialized) {
            throw new IllegalStateException("HostLoadTask.doInit() already seen");
        }
        initialized = true;

        add(new RemoteConfigLoadGroup(YoHost.getInstance().getAppSettings()), true);
        
        // Casts the locale provider to HostReadyCondition, so LocaleManager must already hold one
        // as its provider. Its locale task then joins the group.
        add(((HostReadyCondition) LocaleManager.INSTANCE.getProvider()).getTask(), true);

        final Task2 loadTask = new OptionsLoadTask();
        add(loadTask, true);

        // InitServicesTask is added only after options have loaded.
        loadTask.onFinishCallback = (TaskEvent e) -> {
            final Task2 initTask = new InitServicesTask(this);
            initTask.onFinishCallback = finishListener;
            add(initTask);
        };

        MainThreadExecutor.Companion.init(SystemContext.getInstance().getHandler());
        OptionsDatabase.init();

        LocationRepository repository = YoRepository.geti().getLocationRepository();
        repository.observeLocationInfoCollection();
        // Protection and database storing stay off while loading; enableProtection turns them back
        // on.
        repository.setMainThreadProtectionEnabled(false);
        repository.setStoringToDbEnabled(false);
    }

    private void enableProtection() {

        // Modifications are enabled before the startup migrator subscribes and before main thread
        // protection is switched on.
        Options.getRead().enableModifications();
        HostConfig config = YoHost.getInstance().getModel();
        config.getStartup().subscribe();
        Options.getRead().enableMainThreadProtection();

        LocationRepository repository = YoRepository.geti().getLocationRepository();

        repository.setMainThreadProtectionEnabled(true);
        config.getLocationManager().setMainThreadProtectionEnabled(true);
        repository.setStoringToDbEnabled(true);

        LocationInfoCollection.geti().setMainThreadProtectionEnabled(true);
        YoRepository.geti().getLandscapeRepository().observeInfoCollection();
    }

    /**
     * Builds a fresh group, filled by LandscapeMigrationPlanner, and appends it as the last step.
     */
    private void addStartupTask() {
        TaskGroup task = new TaskGroup();
        LandscapeMigrationPlanner migrationPlanner = new LandscapeMigrationPlanner();
        migrationPlanner.addTasks(task);
        add(task);
    }
}

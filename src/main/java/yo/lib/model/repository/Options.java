/*
 * Holds the app's settings as one JSON object behind a single static instance and writes it to
 * disk asynchronously. instantiate creates the instance and sets its path. setLoaded(true) must
 * come before getRead or getWrite, and enableModifications before invalidate. invalidate
 * schedules, and apply runs at once, a validation step on the main thread that dispatches
 * onBeforeSave, saves, then dispatches onChange. At most one save task runs at a time: a save
 * requested during one only sets a pending flag, and the finish listener then starts one more save
 * of whatever myData refers to at that moment.
 */
package yo.lib.model.repository;

import app.core.DebugLog;
import app.core.SystemContext;
import app.eventloop.Notifier;
import app.events.Signal;
import app.jsonload.JsonDiskSaveTask;
import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.TaskEvent;

public class Options {
    public static boolean LOAD_TEST_FILE = false;
    private static Options ourInstance = null;
    /**
     * The instance, as Kotlin callers listen to it (Options.read.onChange); set by instantiate.
     */
    public static Options read;
    private boolean myIsModificationsEnabled;
    private boolean myIsSavePending;
    private boolean myMainThreadProtectionEnabled;
    private JsonDiskSaveTask myRunningSaveTask;
    /**
     * Runs through the notifier and throws off the main thread. A null data object is logged and
     * skipped, so neither signal fires.
     */
    private final Runnable onValidate = new Runnable() {
      public void run() {
        if (!SystemContext.getInstance().isMainThread()) {
          throw new RuntimeException("Not main thread");
        } else if (Options.this.myData == null) {
          ErrorLogger.logException(new IllegalStateException("Options.getData() is null, skipped"));
        } else {
          Options.this.onBeforeSave.dispatch((Event)null);
          Options.this.save();
          Options.this.onChange.dispatch((Event)null);
        }
      }
    };
    /**
     * Detaches itself from the finished task and clears the running slot before checking the
     * pending flag. Any number of save calls made during one running save therefore collapse into
     * a single follow-up save.
     */
    private Listener onSaveTaskFinish = new Listener<Event>() {
        public void onEvent(Event event) {
            Options.this.myRunningSaveTask.onFinishSignal.removeListener(Options.this.onSaveTaskFinish);
            Options.this.myRunningSaveTask = null;
            if (!Options.this.myIsSavePending) {
                return;
            }
            Options.this.myIsSavePending = false;
            Options.this.myRunningSaveTask = new SaveTask();
            Options.this.myRunningSaveTask.onFinishSignal.add(Options.this.onSaveTaskFinish);
            Options.this.myRunningSaveTask.start();
            DebugLog.logInfo("Options, save finish");
        }
    };
    public Signal onSaveTaskLaunch = new Signal();
    public String testAssetsPath = null;

    public Signal<Event> onBeforeSave = new Signal();
    public Signal<Event> onChange = new Signal();
    private String myPath = null;
    private boolean myIsLoaded = false;
    private JSONObject myData = new JSONObject();
    private final Notifier myValidateAction;

    /**
     * A second construction only logs; nothing stops instantiate from replacing the stored
     * instance.
     */
    public Options() {
        if (ourInstance != null) {
            DebugLog.logSevere("Options already created");
        }
        this.myValidateAction = new Notifier(this.onValidate, "Options.validate");
    }

    /**
     * Throws until loading has been flagged. If instantiate was never called, ourInstance is null
     * and this throws NullPointerException.
     */
    public static Options getRead() {
        if (!ourInstance.myIsLoaded) {
            throw new IllegalStateException("Options are not loaded yet");
        } else {
            return ourInstance;
        }
    }

    public static Options getToListen() {
        return ourInstance;
    }

    public static Options getToLoad() {
        return ourInstance;
    }

    /**
     * Same as getRead, but allowed only on the main thread.
     */
    public static Options getWrite() {
        SystemContext pm = SystemContext.getInstance();
        if (!pm.isMainThread()) {
            throw new RuntimeException("Not main thread");
        } else {
            return getRead();
        }
    }

    public static Options geti(boolean forWrite) {
        return forWrite ? getWrite() : getRead();
    }

    public static Options instantiate(String path) {
        Options options = new Options();
        ourInstance = options;
        read = options;
        options.myPath = path;
        return options;
    }

    private void save() {
        DebugLog.logInfo("Options.save()");
        SystemContext systemContext = SystemContext.getInstance();
        if (systemContext.isMainThread()) {
            if (this.myPath == null) {
                DebugLog.logSevere("Options.save(), path missing, skipped");
            } else if (this.myRunningSaveTask != null) {
                DebugLog.logInfo("Options.save(), Attemt to save while saving");
                this.myIsSavePending = true;
            } else {
                JsonDiskSaveTask saveTask = new SaveTask();
                this.myRunningSaveTask = saveTask;
                this.myRunningSaveTask.onFinishSignal.add(this.onSaveTaskFinish);
                this.myRunningSaveTask.start();
            }
        } else {
            throw new RuntimeException("Not main thread");
        }
    }

    public Options apply() {
        this.myValidateAction.notifyNow();
        return this;
    }

    public void enableMainThreadProtection() {
        this.myMainThreadProtectionEnabled = true;
    }

    public void enableModifications() {
        this.myIsModificationsEnabled = true;
    }

    public JSONObject getJson() {
        return this.myData;
    }

    public String getPath() {
        return this.myPath;
    }

    /**
     * Throws until enableModifications has been called; otherwise hands validation to the
     * notifier's schedule, whereas apply calls notifyNow.
     */
    public Options invalidate() {
        if (!this.myIsModificationsEnabled) {
            throw new IllegalStateException("Options modification is not allowed yet");
        } else {
            this.myValidateAction.schedule();
            return this;
        }
    }

    public synchronized boolean isLoaded() {
        return this.myIsLoaded;
    }

    /**
     * The main-thread check applies only after enableMainThreadProtection, and the object is
     * stored by reference.
     */
    public void setJson(JSONObject data) {
        if (this.myMainThreadProtectionEnabled) {
            SystemContext.getInstance().checkMainThread();
        }

        this.myData = data;
    }

    public synchronized void setLoaded(boolean loaded) {
        this.myIsLoaded = loaded;
    }

    public String toString() {
        return JsonUtil.toJsonString(this.myData);
    }

    private class SaveTask extends JsonDiskSaveTask {
        public SaveTask() {
            super(Options.this.myPath, Options.this.myData);
        }

        /**
         * Announces the launch through onSaveTaskLaunch with a launch-type event targeting this
         * task before the write begins.
         */
        protected void doStart() {
            TaskEvent event = new TaskEvent(TaskEvent.Type.launchType());
            event.setTarget(this);
            Options.this.onSaveTaskLaunch.dispatch(event);
            super.doStart();
        }
    }
}

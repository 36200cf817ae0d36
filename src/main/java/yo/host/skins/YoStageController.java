/*
 * Base class for controllers that own a YoStage. Subclasses create the stage and react to
 * landscape changes and readiness, while this class wires option changes, landscape host events,
 * tilt parallax and sleep counting around it. start() pushes the current options to the stage
 * thread and keeps listening for changes. init() initialises the stage, installs a
 * SkinConfigurator behaviour that supplies its fonts, and subscribes to landscape changes and, if
 * setSource() was called first, to tilt changes. requestSleep() and releaseSleep() pause and
 * resume play as a counter, and dispose() removes the subscriptions and drops the stage.
 */
package yo.host.skins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.s.host.Behavior;
import rs.lib.mp.display.Point2;
import rs.lib.util.CoreUtils;

import yo.host.options.GeneralOptions;
import yo.host.sensor.TiltSensorController;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.repository.Options;

public abstract class YoStageController {
    protected YoStage myStage;
    private Landscape myLandscape;
    private boolean optionsListening;
    private TiltSensorController landscapeSource;
    protected boolean disposed;
    private Listener<Event> optionsListener = new Listener<Event>() {
        public void onEvent(Event e) {
            // Option changes are ignored once dispose() has dropped the stage.
            if (myStage == null) return;
            applyOptions();
        }
    };
    private Listener<Event> sourceListener = new Listener<Event>() {
        public void onEvent(Event e) {
            // Tilt changes are handled on the location's thread rather than on the sensor's.
            myStage.getModel().getLocation().getThreadController().post(() -> updateParallax());
        }
    };
    /**
     * Moves the host-event subscription from the old landscape to the new one, so only the current
     * landscape can open the alarm list, then notifies the subclass.
     */
    private Listener<Event> landscapeChangeListener = new Listener<Event>() {
        public void onEvent(Event e) {
            if (myLandscape != null) {
                myLandscape.onHostEvent.remove(hostEventListener);
            }
            myLandscape = myStage.getLandscape();
            if (myLandscape != null) {
                myLandscape.onHostEvent.add(hostEventListener);
            }
            onLandscapeChanged();
        }
    };
    private Listener<Event> hostEventListener = new Listener<Event>() {
        public void onEvent(Event e) {
            LandscapeHostEvent event = (LandscapeHostEvent)e;
            DebugLog.logInfo("onLandscapeHostEvent(), e.type=" + event.getType());
            Context context = SystemContext.getInstance().getContext();
            // Only the openAlarmClock type is acted on; every other type is just logged.
            if (!CoreUtils.equal(event.getType(), "openAlarmClock")) return;
            Intent intent = new Intent(context, AlarmListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Starting an activity from a non-Activity context needs NEW_TASK. setFlags replaces
            // the earlier value, so in that case only NEW_TASK is set.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        }
    };
    /**
     * Number of requestSleep() calls not yet released. Play resumes only when it drops to zero or
     * below.
     */
    private int sleepCounter = 0;

    public YoStage getStage() {
        return myStage;
    }

    /**
     * This calls createStage() on every call and does not consult myStage.
     */
    public YoStage getStageOrCreate() {
        return createStage();
    }

    protected abstract YoStage createStage();

    protected abstract void onLandscapeChanged();

    protected abstract void onStageReady();

    private void applyOptions() {
        // Option values are read on the calling thread and applied to the stage model on the stage
        // thread. onStageReady() then runs there, so the subclass hook also fires on every later
        // option change.
        RemoteConfigController remoteConfig = YoHost.getInstance().getAppSettings();
        boolean isFun = GeneralOptions.isFunEnabled();
        // Parallax animation needs both the remote flag and the user's photo-landscape animation
        // option.
        boolean parallax = remoteConfig.getConfigBoolean("photo_landscape_magic_parallax") && GeneralOptions.isAnimatePhotoLandscapes();
        float medMaskPercent = remoteConfig.getMedMaskPercent();
        myStage.getThreadController().post(() -> {
            YoStageModel stageModel = myStage.getStageModel();
            stageModel.setFun(isFun);
            stageModel.setAnimatePhotoLandscapes(parallax);
            stageModel.medMaskPercent = medMaskPercent;
            onStageReady();
        });

    }

    public void start() {
        applyOptions();
        Options.getRead().onChange.add(optionsListener);
    }

    public void releaseSleep() {
        // When a stage exists, this must be called on the stage's thread.
        if (myStage != null) myStage.getThreadController().checkThread();
        // Example: two requestSleep() calls leave the counter at 2. The first release brings it to
        // 1 and returns; the second brings it to 0 and resumes play.
        sleepCounter--;
        DebugLog.logInfo("releaseSleep(), mySleepCounter=" + sleepCounter);
        if (sleepCounter > 0) return;
        if (myStage != null) {
            myStage.setPlay(true);
        } else {
            DebugLog.logSevere("YoStageController.releaseSleep(), YoStage missing");
        }

    }

    public void requestSleep() {
        // Play is switched off only while the counter is not negative, that is, while releases
        // have not outnumbered requests.
        if (sleepCounter >= 0) {
            if (myStage != null) {
                myStage.setPlay(false);
            } else {
                DebugLog.logSevere("YoStageController.requestSleep(), YoStage missing");
            }
        }

        sleepCounter++;
        DebugLog.logInfo("requestSleep(), mySleepCounter=" + sleepCounter);
    }

    public void dispose() {
        // Set before the stage check, so it is true after any dispose() call.
        disposed = true;
        if (myStage == null) return;
        myStage.onLandscapeChange.remove(landscapeChangeListener);
        if (myLandscape != null) {
            myLandscape.onHostEvent.remove(hostEventListener);
            myLandscape = null;
        }
        if (landscapeSource != null) {
            landscapeSource.tiltChangedSignal.remove(sourceListener);
            landscapeSource = null;
        }
        // optionsListening is set only by init(), so without init() the options listener is left
        // registered.
        if (optionsListening) {
            if (Options.getRead().onChange.hasListener(optionsListener)) {
                Options.getRead().onChange.remove(optionsListener);
            }
        }
        myStage = null;
    }

    public void init() {
        // myStage must already be set. setSource() must be called before this for tilt parallax to
        // be hooked up.
        optionsListening = true;
        myStage.init();
        ComponentHost componentHost = myStage.getRenderer().getComponentHost();
        Behavior behavior = new SkinConfigurator(componentHost);
        componentHost.addBehavior(behavior);
        this.myStage.mediumFontStyle = behavior.getMediumFontStyle();
        this.myStage.smallFontStyle = behavior.getSmallFontStyle();
        myStage.onLandscapeChange.add(landscapeChangeListener);
        if (landscapeSource != null) {
            // Applies the current tilt at once instead of waiting for the first change.
            updateParallax();
            landscapeSource.tiltChangedSignal.add(sourceListener);
        }
    }

    public void setSource(TiltSensorController source) {
        landscapeSource = source;
    }

    private void updateParallax() {
        Point2 offset = landscapeSource.getTilt();
        // With parallax disabled the rotation is reset to zero. While play is paused the last
        // rotation is kept.
        if (!myStage.isParallaxEnabled()) {
            myStage.setParallaxRotation(0.0F, 0.0F);
            return;
        }
        if (!myStage.isPlay()) return;

        myStage.setParallaxRotation(offset.getX(), offset.getY());
    }
}

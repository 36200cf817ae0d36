/*
 * A widget on the host's YoStage that is visible while the host app controller is not paused and
 * hidden while it is. Adding it to the stage subscribes its stop and pause listeners through the
 * main thread dispatcher, and removing it unsubscribes them the same way. Each signal calls
 * refreshState, which reads isPaused immediately and applies the result on the host's thread
 * controller.
 */
package app.stage.screen;

import app.core.SystemContext;
import app.main.AppController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class WeatherIcon2 extends SkinnedWidget {
    private AppController host;

    public WeatherIcon2(AppController host) {
        super(host.getStageHolder().sceneView.getYostage());
        this.host = host;
    }

    private Listener stageAddedListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            refreshState();
        }
    };

    /**
     * paused is read before posting, so the posted update applies the state seen when the signal
     * fired.
     */
    private void refreshState() {
        boolean paused = host.isPaused();
        host.getThreadController().post(()->{
            setVisibleState(paused);
            return null;
        });
    }

    private Listener updateListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            refreshState();
        }
    };
    /**
     * Holds the last paused state seen, and true means hidden. Because it starts false, a first
     * refresh that finds the host running leaves the widget's visibility as it already was.
     */
    private boolean visible = false;

    private void applyVisibility () {
        setVisible(!visible);
    }

    @Override
    public void doDispose() {
        super.doDispose();

        // host is cleared through the same main thread dispatcher that doStageAdded uses, and the
        // null check there then skips subscribing after this has run.
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            host = null;
            return null;
        });
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();

        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            if (host == null) return null;
            host.stopSignal.add(stageAddedListener);
            host.pauseSignal.add(updateListener);
            refreshState ();
            return null;
        });
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            host.stopSignal.remove(stageAddedListener);
            host.pauseSignal.remove(updateListener);
            return null;
        });
    }

    private void setVisibleState(boolean value) {
        if (visible == value) return;
        visible = value;
        applyVisibility();
    }
}

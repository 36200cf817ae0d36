/*
 * A caption plus a row of Select and Cancel buttons, shown only while the stage's landscapePreview
 * flag is set. update copies that flag into visibility and re-lays out the container. It runs on
 * landscape change, on stage attach and after Cancel, and after Select through
 * LandscapePreviewOff. Select saves the previewed landscape on the main thread and then ends
 * preview on the GL thread. Cancel ends preview at once and asks the app to reselect the landscape
 * returned by the shortcut manager, using a lookup on the main thread and a selection on the GL
 * thread.
 */
package app.stage.screen;

import app.main.AppController;

import app.core.SystemContext;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.FrameLayout2;
import rs.lib.gl.swipe.layout.LayoutAlgorithm;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.core.GlRunnable;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Landscape preview caption with Select and Cancel buttons
 */
public class LandscapePreviewWidget extends LayoutContainer {
    /**
     * Registered in the constructor and removed in doDispose.
     */
    private Listener<Event> landscapeChangeListener = e -> update();
    /**
     * The landscape and location ids are read on the calling thread before posting, so the
     * deferred work uses the values from the moment of the click.
     */
    private Listener<Event> selectListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            YoStage stage = host.getYostage();
            final String landscapeId = stage.getLandscape().info.getId();
            final AppController app = host.getApp();
            final Location location = app.getModel().getLocation();
            final String locationId = location.getId();
            SystemContext.getInstance().mainThreadDispatcher.postDeferred(() -> {
                // The widget may be disposed before the main thread gets to this task, so the task
                // stops here if it has been.
                if (isDisposed()) {
                    return null;
                }
                LocationManager locationManager = location.getLocationManager();
                String cityId = locationManager.resolveCityId(locationId);
                LocationInfo locationInfo = LocationInfoCollection.geti().get(cityId);

                String shortcutLandscape = YoHost.getInstance().getShortcutManager().findLandscapeId(locationId);
                // Saving and reapplying the location happens only when the previewed landscape
                // differs from the one the shortcut manager reports for this location.
                if (!CoreUtils.areEqual(shortcutLandscape, landscapeId)) {
                    locationInfo.setLandscapeId(landscapeId);
                    locationInfo.apply();
                    locationManager.invalidate();
                    locationManager.apply();
                }
                // Preview is switched off back on the host's thread controller, and
                // LandscapePreviewOff checks disposal again before acting.
                host.getThreadController().post(new LandscapePreviewOff(LandscapePreviewWidget.this, stage));
                return null;
            });
        }
    };
    private StageScreen host;
    /**
     * Unlike Select, this clears the preview flag and refreshes synchronously at the end, while
     * restoring the landscape finishes later in two hops.
     */
    private Listener<Event> cancelListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            YoStage stage = host.getYostage();
            final AppController app = host.getApp();
            Location location = app.getModel().getLocation();
            LocationInfo info = location.getInfo();
            final String locationId = location.getId();
            SystemContext.getInstance().mainThreadDispatcher.post(new GlRunnable() {

                @Override
                public void run() {
                    if (isDisposed()) {
                        return;
                    }
                    YoHost yoHost = YoHost.getInstance();
                    String landscapeId = yoHost.getShortcutManager().findLandscapeId(locationId);
                    // Hops back from the main thread to the GL thread for the selection, with a
                    // second disposal check, since the widget may be disposed between the two
                    // hops.
                    getThreadController().post(new GlRunnable() {
                        @Override
                        public void run() {
                            if (isDisposed()) {
                                return;
                            }
                            app.selectLandscapeTask(landscapeId, false);
                        }
                    });
                }

            });
            stage.landscapePreview = false;
            update();
        }
    };

    /**
     * Children are added in order: first the caption, then the button row.
     */
    public LandscapePreviewWidget(StageScreen host) {
        super(createLayout(host));
        this.host = host;
        YoStage stage = host.getYostage();
        Button2 button;
        button = new Button2();
        // The caption is a non-interactive Button2 used only to show the localized text.
        button.setInteractive(false);
        button.init();
        button.setText(LocaleManager.getString("Landscape") + " - " + LocaleManager.getString("Preview"));
        button.apply();
        addChild(button);

        float density = host.getStage().getComponentHost().getDensity();
        LinearCellLayout l = new LinearCellLayout();
        // Spacing between Select and Cancel scales with screen density, so 20 becomes 40 at
        // density 2.
        l.setSpacing(20 * density);
        l.setOverflowMode(2);
        LayoutContainer container = new LayoutContainer(l);
        addChild(container);

        button = new Button2();
        button.init();
        button.setText(LocaleManager.getString("Select"));
        container.addChild(button);
        button.onClick.add(selectListener);

        button = new Button2();
        button.init();
        button.setText(LocaleManager.getString("Cancel"));
        container.addChild(button);
        button.onClick.add(cancelListener);

        // Both buttons are added before apply, so the row is laid out with its final content.
        container.apply();

        // Paired with the removal in doDispose. Without that removal the stage would keep calling
        // update on a disposed widget.
        stage.onLandscapeChange.add(landscapeChangeListener);
    }

    @Override
    public void doDispose() {
        host.getYostage().onLandscapeChange.remove(landscapeChangeListener);
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        update();
    }

    /**
     * Visibility follows stage.landscapePreview, and invalidate plus apply re-lay-out the
     * container.
     */
    final void update(){
        YoStage stage = host.getYostage();
        stage.getLandscape();
        float density = host.getStage().getComponentHost().getDensity();
        setVisible(stage.landscapePreview);
        invalidate();
        apply();
    }

    /**
     * Static because it runs inside the super(...) call, before this.host is assigned, so it takes
     * the host as a parameter.
     */
    private static LayoutAlgorithm createLayout(StageScreen host) {
        float density = host.getStage().getComponentHost().getDensity();
        FrameLayout2 anchorLayout = new FrameLayout2();
        anchorLayout.setSpacing(20 * density);
        anchorLayout.setAlignment(5);
        return anchorLayout;
    }
}

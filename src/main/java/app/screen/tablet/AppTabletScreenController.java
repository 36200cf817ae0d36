/*
 * Builds and lays out the tablet stage screen: the landscape stage fills the screen, and a
 * swipeable HUD panel above it stacks header, forecast panel, time bar, inspector, time indicator
 * and a column of buttons. createLayout creates the views and controllers, and doLayout positions
 * them. doLayout runs a y cursor down the top bars and a buttonsY cursor down the button column,
 * growing the HUD height to the lowest element. Option changes arrive through a listener that is
 * added and removed by posts to the main-thread dispatcher, while HUD activation and invalidation
 * are queued onto the GL thread through the thread controller.
 */
package app.screen.tablet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.core.DebugLog;
import app.core.SystemContext;

import app.main.AppController;
import p.b.location.LocationModelHolder;
import app.view.FpsLabel;
import app.view.InspectorMorpher;
import app.stage.screen.AlarmPromptController;
import app.stage.screen.ForecastPanelController;
import app.stage.screen.HeaderBuilder;
import app.stage.screen.InfoFlowController;
import app.stage.screen.LiveButtonController;
import app.stage.screen.PrecipitationChanceWidget;
import app.stage.screen.RestoreViewButtonController;
import app.stage.screen.ScaledLabel;
import app.stage.screen.StageScreen;
import app.stage.screen.SwipeHandler;
import app.stage.screen.SwipePanel;
import app.stage.screen.TimeBarController;
import app.stage.screen.TimeIndicatorController;
import app.hint.widget.HintPanel;
import app.home.social.WeatherTile;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SwipeController;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.display.SizedObject;
import rs.lib.core.GlRunnable;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.host.migration2.HostConfig;
import yo.host.options.GeneralOptions;
import yo.host.options.InspectorOptions;
import yo.host.options.LocationIdStore;
import yo.host.options.UiOptions;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;

public final class AppTabletScreenController extends StageScreen {

    /**
     * Added to Options.getRead().onChange by OptionsAttachAction and removed by
     * OptionsDetachAction. Each change re-syncs the HUD active flag and queues invalidate() on the
     * GL thread.
     */
    private final Listener<Event> optionsListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Events can arrive after disposal, so a disposed screen ignores them instead of
            // touching released views.
            if (AppTabletScreenController.this.isDisposed()) {
                return;
            }
            AppTabletScreenController.this.syncOptions();
            AppTabletScreenController.this.getThreadController().queueEvent(new GlRunnable() {
                @Override
                public void run() {
                    AppTabletScreenController.this.invalidate();
                }
            });
        }
    };

    public AppTabletScreenController(AppController app) {
        super(app);
    }

    /**
     * Reads the tutorial flag on the calling thread, then applies it to the HUD on the GL thread:
     * a completed tutorial makes the HUD active, an incomplete one makes it inactive.
     */
    private final void syncOptions() {
        final boolean tutorialComplete = GeneralOptions.isTutorialComplete();
        getThreadController().queueEvent(new GlRunnable() {
            public void run() {
                // The runnable can run after the screen has been disposed, hence a second check at
                // execution time.
                if (AppTabletScreenController.this.isDisposed()) {
                    return;
                }
                AppTabletScreenController.this.getHud().setActive(tutorialComplete);
            }
        });
    }

    /**
     * Builds the view tree: stage first, then the HUD above it, then the controllers. The HUD
     * receives the time bar container, header, forecast panel, time bar and time indicator in that
     * order. The inspector, live button, tiller and other layout-dependent views are attached
     * later by doLayout.
     */
    @Override
    protected void createLayout() {
        SizedObject yostage = getYostage();
        addChild(yostage);
        yostage.setVisible(true);

        // HUD
        setHud(new SwipePanel(this));
        ((DisplayObject) getHud()).name = "hud";
        addChild(getHud());

        setHeaderController(new HeaderBuilder(getApp()));

        setForecastPanelController(new ForecastPanelController(getApp()));

        setTimeBarController(new TimeBarController(getApp()));
        setTimeIndicatorController(new TimeIndicatorController(this));
        setInspectorFolderController(new InspectorMorpher(this));
        setInfoFlowController(new InfoFlowController(this));
        setLiveButtonController(new LiveButtonController(this));
        setPrecipitationChanceController(new PrecipitationChanceWidget(this));
        setRestoreLandscapeViewButtonController(new RestoreViewButtonController(this));
        setRefreshSwitchController(new SwipeHandler(this));
        setAlarmPromptController(new AlarmPromptController(this));


        // The time bar container goes into the HUD before the other bars, and doLayout uses its
        // index to insert the inspector folder ahead of it.
        setTimeBarContainer(new DisplayObjectContainer());
        getHud().addChild(getTimeBarContainer());

        UiControl hud = getHud();

        ScaledLabel headerView = getHeaderController().getOrCreateHeader();
        hud.addChild(headerView);

        ForecastPanel forecastPanelView = getForecastPanelController().getOrCreatePanel();
        hud.addChild(forecastPanelView);

        TimeBar timeBarView = getTimeBarController().getOrCreateTimeBar();
        hud.addChild(timeBarView);

        TimeIndicator timeIndicatorView = getTimeIndicatorController().ensureIndicator();
        hud.addChild(timeIndicatorView);

        // The swipe controller starts at cell 0 when the HUD option is visible and at cell 1
        // otherwise.
        int currentCell = !UiOptions.isHudVisible() ? 1 : 0;
        SwipeController swipeController = getHud().getSwipeController();
        swipeController.setCurrentCell(currentCell);

        // The listener is attached later on the main thread, and that action also runs the first
        // syncOptions so the HUD starts with the current tutorial state.
        SystemContext.getInstance().mainThreadDispatcher.post(new OptionsAttachAction());
    }

    /**
     * Kotlin no-argument function object (arity 0 passed to Lambda) whose invoke returns Unit.
     */
    private class OptionsAttachAction extends Lambda implements Function0 {
        OptionsAttachAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            invokeAction();
            return Unit.INSTANCE;
        }

        public final void invokeAction() {
            // If the screen was disposed before the post ran, the listener is never added.
            if (AppTabletScreenController.this.isDisposed()) {
                return;
            }
            AppTabletScreenController.this.syncOptions();
            Options.getRead().onChange.add(AppTabletScreenController.this.optionsListener);
        }
    }

    /**
     * Releases the controller-owned views before StageScreen disposes the children. It also posts
     * the listener removal to the main-thread dispatcher, the same dispatcher that posted the
     * attach.
     */
    @Override
    protected void doBeforeChildrenDispose() {
        getHeaderController().disposeControllers();
        getForecastPanelController().disposePanel();
        getTimeBarController().dispose();
        getTimeIndicatorController().dispose();
        getInspectorFolderController().dispose();
        getInfoFlowController().disposePanels();

        getLiveButtonController().dispose();
        getPrecipitationChanceController().dispose();
        getRestoreLandscapeViewButtonController().dispose();

        SystemContext.getInstance().mainThreadDispatcher.post(new OptionsDetachAction());
        super.doBeforeChildrenDispose();
    }

    private class OptionsDetachAction extends Lambda implements Function0 {

        OptionsDetachAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            invokeAction();
            return Unit.INSTANCE;
        }

        public final void invokeAction() {
            Options.getRead().onChange.remove(AppTabletScreenController.this.optionsListener);
        }
    }

    /**
     * Recomputes every position from the current size, UI scale, locale direction and options. A
     * null stage throws IllegalStateException, and a zero width or height logs and returns before
     * any view is touched.
     */
    @Override
    protected void doLayout() {
        Stage stage = getStage();
        if (stage == null) {
            String message = "Required value was null.".toString();
            throw new IllegalStateException(message);
        }
        boolean isRtl = LocaleManager.isRtl;
        float scale = stage.getComponentHost().getUiScale();
        LocationModelHolder model = getApp().getModel();

        boolean isHudVisible = UiOptions.isHudVisible();

        float width = getWidth();
        float height = getHeight();
        if (width == 0 || height == 0) {
            DebugLog.logSevere("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height);
            return;
        }
        // All margins derive from this value; at UI scale 2 the padding is 8 pixels.
        float padding = 4 * scale;

        /*
         * stage
         */
        phase = padding;
        if (getDarkGlass().parent != null) {
            getDarkGlass().setSize(getWidth(), getHeight());
        }

        /*
         * header for date
         */
        ScaledLabel headerView = getHeaderController().getOrCreateHeader();
        // The header, forecast panel and time bar all hide when getOffsetY() equals 2, whatever
        // their options say.
        boolean headerVisible = UiOptions.isElementVisible("header") && getOffsetY() != 2;
        if (headerView != null) headerView.setVisible(headerVisible);
        // y is the running top edge: each visible bar is placed at floor(y), then y advances by
        // its height. For example, a 128-tall header at scale 2 followed by a 90-tall forecast
        // panel leaves y at 218.
        float y = 0f;
        if (headerVisible) {
            headerView.setX(0f);
            headerView.setY((float) Math.floor(y));
            headerView.setSize(width, (float) Math.floor(64 * scale));
            y += headerView.getHeight();
        }

        /*
         * general forecast
         */
        ForecastPanel panelView = getForecastPanelController().getOrCreatePanel();
        boolean visible = UiOptions.isElementVisible("forecastPanel") && getOffsetY() != 2;
        if (panelView != null) panelView.setVisible(visible);

        if (visible) {
            ForecastPanel forecastPanel = getForecastPanelController().getForecastPanel();
            // The panel's top corners are rounded only in portrait orientation.
            forecastPanel.setRoundTop(stage.isPortrait());
            panelView.setWidth(width);
            panelView.validate();
            panelView.setX(0f);
            panelView.setY((float) Math.floor(y));
            y += panelView.getHeight();
        }

        /*
         * time bar
         */
        TimeBar timeBarView = getTimeBarController().getTimeBar();
        visible = UiOptions.isElementVisible("timeBar") && getOffsetY() != 2;
        if (timeBarView != null) timeBarView.setVisible(visible);

        if (visible) {
            timeBarView.setWidth(width);
            timeBarView.validate();
            timeBarView.setX(0f);
            timeBarView.setY((float) Math.floor(y));
            y += timeBarView.getHeight();
        }

        // The HUD offset sits at the bottom of the visible top bars; debug builds push it down a
        // further 70 * scale.
        float hudTop = y;
        if (DebugLog.isDebugBuild) {
            hudTop += 70 * scale;
        }
        getHud().setOffset(hudTop);

        /*
         * inspector + temp widget
         */
        InspectorFolder inspectorFolder = getInspectorFolderController().getFolder();
        // Created on the first layout that finds no folder, from a ClassicInspector and a
        // TemperatureIndicator built on the moment model. It is inserted at the time bar
        // container's index, so it comes before that container in the HUD's child order.
        if (inspectorFolder == null) {
            MomentModel momentModel = model.getMomentModel();
            ClassicInspector classicInspector = new ClassicInspector(momentModel);
            classicInspector.allowClip = HostConfig.enabledFlag;
            classicInspector.setInteractive(true);
            TemperatureIndicator temperatureIndicator = new TemperatureIndicator(model.getMomentModel());
            inspectorFolder = getInspectorFolderController().attach(classicInspector, temperatureIndicator);
            int timeBarIndex = getHud().getChildren().indexOf(getTimeBarContainer());
            getHud().addChildAt(inspectorFolder, timeBarIndex);
        }
        // When myWasResized is set, the folder's wasRotated() runs before it is sized.
        if (myWasResized) {
            inspectorFolder.wasRotated();
        }
        inspectorFolder.setVisible(true);

        // The temperature indicator can expand only while the HUD option is visible and the
        // inspector option is off.
        boolean expandable = isHudVisible && !InspectorOptions.isVisible();
        TemperatureIndicator temperatureIndicator = getInspectorFolderController().getTemperatureIndicator();
        temperatureIndicator.setExpandable(expandable);
        inspectorFolder.setWidth(width);
        inspectorFolder.setStageHorizontalMargin((int) padding);
        inspectorFolder.validate();
        inspectorFolder.setX(0f);
        // The inspector starts one padding below the top bars. Its bottom becomes the initial HUD
        // height, which drops to 0 when the HUD option is hidden, so only later elements can
        // enlarge it.
        float folderY = y + padding;
        inspectorFolder.setY(folderY);
        float hudHeight = inspectorFolder.getY() + inspectorFolder.getHeight();

        if (!isHudVisible) {
            hudHeight = 0f;
        }
        // Start of the button column. In left-to-right locales it is moved below the time
        // indicator; in right-to-left locales the buttons start at hudTop + padding on the far
        // side.
        int buttonsY = (int) (hudTop + padding);

        /*
         * time indicator
         */
        TimeIndicator timeIndicatorView = getTimeIndicatorController().ensureIndicator();
        if (timeIndicatorView != null) timeIndicatorView.setVisible(true);

        timeIndicatorView.validate();
        timeIndicatorView.setX((float) Math.floor(padding));
        float timeIndicatorY = (float) Math.floor(folderY);
        timeIndicatorView.setY(timeIndicatorY);
        // Despite its name, right holds the indicator's bottom edge. For example, y 100 and height
        // 60 give 160, and with padding 4 the left-to-right button column starts at 164.
        float right = timeIndicatorY + timeIndicatorView.getHeight();
        if (!isRtl) buttonsY = (int) (right + padding);
        if (right > hudHeight) {
            hudHeight = right;
        }

        /*
         * tiller
         */
        DisplayObject tillerView = getRefreshSwitchController().getView();
        // Added once, after which layouts only move it.
        if (tillerView.parent == null) {
            getHud().addChild(tillerView);
        }
        float tillerOffsetX = width / 2;
        float tillerOffsetY;
        // tillerOffsetY is used as the horizontal offset. When the condition holds, it is the
        // midpoint between the indicator's right edge plus padding and the inspector view's left
        // edge minus padding. For example, indicator x 4, width 100, padding 4 and view x 300 give
        // (4 + 100 + 4 + 300 - 4) / 2 = 202; otherwise it is width / 2.
        if (y < inspectorFolder.getView().getY() + (inspectorFolder.getView().getHeight()) + padding) {
            // optimal position is in the middle between infobox and time indicator
            tillerOffsetY = getTimeIndicatorController().getIndicator().getX() + getTimeIndicatorController().getIndicator().getWidth() + padding + inspectorFolder.getView().getX() - padding;
            tillerOffsetY /= 2;
        } else {
            // center it horizontally
            tillerOffsetY = tillerOffsetX;
        }
        // The vertical offset is the bottom of the visible top bars.
        getRefreshSwitchController().setOffsets((float) Math.floor(tillerOffsetY), (float) Math.floor(y));

        float buttonsX = (float) Math.floor(padding);

        /*
         * "live" button
         */
        Button2 liveButtonView = getLiveButtonController().getButton();
        if (liveButtonView == null) {
            liveButtonView = getLiveButtonController().createButton();
            getHud().addChild(liveButtonView);
        }
        liveButtonView.validate();
        // Shown and hidden x positions let the controller slide the button. In left-to-right it
        // rests at buttonsX and hides at minus its width, off the left edge. In right-to-left,
        // with width 800, button 120 and padding 4, it rests at 676 and hides at 800, off the
        // right edge.
        getLiveButtonController().setShownX(isRtl ? (int) ((getWidth() - liveButtonView.getWidth()) - padding) : (int) buttonsX);
        getLiveButtonController().setHiddenX(isRtl ? (int) getWidth() : (int) (-liveButtonView.getWidth()));
        getLiveButtonController().refreshVisibility();
        liveButtonView.setY(buttonsY);
        // Each button in the column advances buttonsY by its height plus padding and raises
        // hudHeight if it reaches lower, so the HUD covers the whole column.
        buttonsY = buttonsY + (int) (liveButtonView.getHeight() + padding);
        if (buttonsY > hudHeight) {
            hudHeight = buttonsY;
        }

        /*
         * precipitation chance widget
         */
        UiControl precipitationChanceWidget = getPrecipitationChanceController().getView();
        // Only a visible widget is attached, placed and counted in the column; a hidden one keeps
        // its previous parent and position.
        if (precipitationChanceWidget.isVisible()) {
            if (precipitationChanceWidget.parent == null) {
                getHud().addChild(precipitationChanceWidget);
            }
            precipitationChanceWidget.validate();
            precipitationChanceWidget.setX((float) Math.floor(isRtl ? (getWidth() - precipitationChanceWidget.getWidth() - padding) : buttonsX));
            precipitationChanceWidget.setY(buttonsY);

            buttonsY = (int) (buttonsY + precipitationChanceWidget.getHeight() + padding);
            if (buttonsY > hudHeight) {
                hudHeight = buttonsY;
            }

        }

        Button2 restoreButton = getRestoreLandscapeViewButtonController().getButton();
        // Follows the same column rules as the live button, but only while the controller reports
        // the restore button as active.
        if (getRestoreLandscapeViewButtonController().isActive()) {
            if (restoreButton.parent == null) {
                getHud().addChild(restoreButton);
            }
            restoreButton.validate();
            getRestoreLandscapeViewButtonController().setLandscapeOffset((int) (isRtl ? (getWidth() - restoreButton.getWidth() - padding) : buttonsX));
            getRestoreLandscapeViewButtonController().setHiddenOffset((int) (isRtl ? getWidth() : -restoreButton.getWidth()));
            restoreButton.setY(buttonsY);
            buttonsY = (int) (buttonsY + restoreButton.getHeight() + padding);
            if (buttonsY > hudHeight) {
                hudHeight = buttonsY;
            }
        }

        /*
         * info flow
         */
        DisplayObject infoFlowView = getInfoFlowController().infoFlowContainer;
        if (infoFlowView != null) {
            if (infoFlowView.parent == null) {
                getHud().addChild(infoFlowView);
            }
            // Info flow panels are laid out from folderY, the inspector's top, and never change
            // hudHeight.
            getInfoFlowController().layoutPanels(folderY);
            getInfoFlowController().infoFlowContainer.getHeight();

        }

        /*
         * debug panel
         */
        float top = inspectorFolder.getY() + inspectorFolder.getHeight();
        LayoutContainer helpView = getDebugPanelController().getDebugPanel();
        if (helpView != null && helpView.isVisible()) {
            helpView.setX(0f);
            helpView.setY(top);
            helpView.setWidth(getWidth());
            top += helpView.getHeight() + padding;
        }

        /*
         * parallax mode panel
         */
        LayoutContainer providerView = getParallaxPanelController().getPanel();
        if (providerView != null && providerView.isVisible()) {
            providerView.setX(140 * scale);
            providerView.setY(top + 12 * scale);
            top += providerView.getHeight() + padding;
        }

        /*
         * hud
         */
        getHud().setSize(width, hudHeight);

        /*
         * copyright text
         */
        boolean isCopyBarActive = !GeneralOptions.isImmersiveMode() && !LocationIdStore.isEnabled() && !DebugLog.isWebBuild && !DebugLog.isTestBuild;
        WeatherTile copyBar = getCopyrightBar();
        // Attached and given a height of 32 * scale only when active while detached; otherwise
        // only its visibility and position are updated.
        if (isCopyBarActive && copyBar.parent == null) {
            copyBar.setHeight(32 * scale);
            getCopyrightBar().setShown(true);
            addChild(copyBar);
        }
        copyBar.setVisible(isCopyBarActive);
        float bottomHeight = 0.0f;
        if (isCopyBarActive) {
            copyBar.setWidth(width);
            copyBar.validate();
            copyBar.setX(0f);
            copyBar.setY(getHeight() - copyBar.getHeight());
            bottomHeight += copyBar.getHeight();
        }

        /*
         * FPS label
         */
        boolean isNanoMonitorActive = LocationIdStore.isNanoMonitorEnabled();
        FpsLabel fpsLabel = getNanoMonitor();
        if (isNanoMonitorActive && fpsLabel.parent == null) {
            addChild(fpsLabel);
        }
        fpsLabel.setVisible(isNanoMonitorActive);
        if (isNanoMonitorActive) {
            fpsLabel.validate();
            // When the FPS label is active, top moves to the lower of the button column end plus
            // padding and half the screen height. The prompt box below is placed relative to this
            // top.
            top = Math.max((buttonsY + padding), (height / 2));
            fpsLabel.setY(top);
        }

        /*
         *prompt box
         */
        UiControl promptBox = getAlarmPromptController().getView();
        if (promptBox != null) {
            if (promptBox.isVisible()) {
                if (promptBox.parent == null) {
                    addChild(promptBox);
                }
                if (promptBox.isVisible()) {
                    promptBox.validate();
                    // The prompt is centred on width / 2 and placed a quarter of the way down the
                    // free space between top and the bottom reserve, but never higher than top +
                    // padding. For example, height 1000, bottomHeight 32, top 300 and box height
                    // 200 give 300 + 468 / 4 = 417; a negative gap falls back to top + padding.
                    float tx = (float) Math.floor(tillerOffsetX - (promptBox.getWidth() / 2));
                    float ty = top + (height - bottomHeight - top - promptBox.getHeight()) * 1 / 4;
                    float tmy = top + padding;
                    if (ty <= tmy) ty = tmy;
                    promptBox.setX(tx);
                    promptBox.setY((float) Math.floor(ty));
                }
            } else {
                // A hidden prompt is detached from its parent, not just left invisible.
                DisplayObjectContainer parent = promptBox.parent;
                if (parent != null) {
                    parent.removeChild(promptBox);
                }
            }
        }


        /*
         * event box
         */
        boolean ebv = GeneralOptions.isFunEnabled();
        HintPanel eventBox = getEventBox();
        if (ebv && eventBox.parent == null) {
            addChild(eventBox);
            getEventBox().start();
        }
        eventBox.setVisible(ebv);
        if (ebv) {
            eventBox.validate();
            eventBox.setY(0f + getHeight() - bottomHeight - eventBox.getHeight());
        }

        YoStageModel stageModel = getYostage().getStageModel();
        // The stage model and the HUD disclosure both use a fixed screen-top line of 219 * scale,
        // independent of the HUD layout computed above.
        float screenTopY = 219 * scale;
        stageModel.setScreenTopY(screenTopY);
        getYostage().setHudDisclosureY((int) screenTopY);

        // The landscape stage covers the whole screen, and the game view, when present, takes the
        // stage's size.
        int h = (int) (getHeight() - 0.0f);
        getYostage().setBounds(0.0f, 0.0f, width, h);
        SizedObject gameObj = this.game;
        if (gameObj != null) {
            gameObj.setBounds(0.0f, 0.0f, getYostage().getWidth(), getYostage().getHeight());
        }
    }
}

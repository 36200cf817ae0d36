/*
 * Drives an on-screen debug panel for tuning photo-landscape parallax: focus, radius, speed and
 * quality. The working values live in this object's fields and are saved to
 * LocationIdStore.parallaxSettings. Saves are posted to the main-thread dispatcher, while panel
 * and view updates run on the stage thread controller. subscribe hooks option and landscape
 * changes, and each options change re-runs syncWithLandscape, which builds the panel on first
 * need, reloads the settings, refreshes every control and pushes the values into the landscape
 * view. A slider's changed listener updates the view live as it is dragged, and its released
 * listener saves the value.
 */
package app.view;

import android.app.AlertDialog;

import java.util.Locale;

import app.core.DebugLog;
import app.core.SystemContext;
import app.jsonload.JsonUtil;

import org.json.JSONObject;

import app.main.AppController;
import app.stage.screen.StageScreen;

import app.text.layout.StyledTextField;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.Slider;
import rs.lib.gl.swipe.layout.FrameLayout2;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.util.MathUtils;

import yo.host.options.LocationIdStore;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.repository.Options;

public class ParallaxDebugController {
    private AppController stage;
    /**
     * Starts true, but syncWithLandscape overwrites it from the saved settings whenever the panel
     * is shown.
     */
    private boolean debugEnabled = true;
    /**
     * -1 means default quality. The label then reads just "Q", and the quality dialog marks item
     * 0.
     */
    private int quality = -1;
    /**
     * Stays NaN until loaded from settings, and buildPanel skips setting the slider while it is
     * NaN.
     */
    private float focus = Float.NaN;
    /**
     * One shared Point2 that loadRadius and applyRadius fill in place; applyDebugToView hands this
     * same object to the photo land.
     */
    private Point2 radius = new Point2();
    private float speedRps = Float.NaN;

    private Slider focusSlider;
    private Slider radiusXSlider;
    private Slider radiusYSlider;
    private Slider speedSlider;
    private Button2 focusToggle;
    private Button2 parallaxButton;
    private Button2 qualityButton;
    private LayoutContainer panel;
    private LayoutContainer speedPanel;


    /**
     * Any options change re-runs syncWithLandscape on the stage thread, so toggling the panel's
     * visibility shows or hides it.
     */
    private Listener optionsListener = new Listener<Event>(){

        @Override
        public void onEvent(Event event) {
            stage.getThreadController().post(() -> {
                syncWithLandscape();
                return null;
            });
        }
    };

    /**
     * Flips the local flag and re-enables or disables the controls at once; only the save is
     * posted to the main thread.
     */
    private Listener enableListener = new Listener<Event>() {
        public void onEvent(Event event) {
            debugEnabled = !debugEnabled;
            updateEnabled();
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                LocationIdStore.parallaxSettings.setEnabled(debugEnabled);
                return null;
            });
        }
    };

    /**
     * The AlertDialog is built on the main-thread dispatcher, since Android dialogs need the main
     * thread.
     */
    private Listener qualityListener = x -> {
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            showQualityDialog();
            return null;
        });

    };
    /**
     * Reads the inverted lock state on the calling thread and saves it on the main thread. Only
     * after that does it hop to the stage thread, so applyRadius sees the new lock state when
     * deciding whether y follows x.
     */
    private Listener debugListener = x -> {
        boolean radiusLocked = !LocationIdStore.parallaxSettings.isRadiusLocked();
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            LocationIdStore.parallaxSettings.setRadiusLocked(radiusLocked);
            stage.getThreadController().post(() -> {
                applyRadius();
                updateRadiusControls();
                applyDebugToView();
                return null;
            });
            return null;
        });
    };

    public ParallaxDebugController(AppController stage) {
        this.stage = stage;
    }


    /**
     * Shows or hides the speed row right away; the new visibility is saved on the main thread.
     */
    private Listener speedPanelListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            final boolean speedVisible = !LocationIdStore.parallaxSettings.isSpeedVisible();
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                LocationIdStore.parallaxSettings.setSpeedVisible(speedVisible);
                return null;
            });
            speedPanel.setVisible(speedVisible);
        }
    };

    /**
     * Logs the current values as a JSON snippet. Quality is written only when above 1, so -1
     * (default) and 1 are left out. Every number is written as a string through
     * MathUtils.decimalFormat.
     */
    private Listener dumpListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
        JSONObject map = new JSONObject();
        if (quality > 1) {
           JsonUtil.putInt(map, "quality", quality);
        }
        JsonUtil.putString(map, "focus", MathUtils.decimalFormat.format(focus));
        // Equal radii collapse to a single radiusFactor value, for example (0.4, 0.4). Unequal
        // ones, such as (0.4, 0.7), become a nested object with x and y.
        if (radius.getX() == radius.getY()) {
            JsonUtil.putString(map, "radiusFactor", MathUtils.decimalFormat.format(radius.getX()));
        } else {
            JSONObject radiusJson = JsonUtil.getObject(map, "radiusFactor", true);
            JsonUtil.putString(radiusJson, "x", MathUtils.decimalFormat.format(radius.getX()));
            JsonUtil.putString(radiusJson, "y", MathUtils.decimalFormat.format(radius.getY()));
        }

        JsonUtil.putString(map, "speedRps", MathUtils.decimalFormat.format(speedRps));
        // Wrapped as a "parallaxMap" key with a trailing comma and newline, forming one entry of a
        // larger JSON object.
        String s = "\"parallaxMap\": " + JsonUtil.toPrettyString(map) + ",\n";
        DebugLog.logInfo("Parallax info...\n" + s);
        }
    };

    /**
     * Fires while dragging: it updates the field and the view but saves nothing; focusSetListener
     * saves on release.
     */
    private Listener focusChangeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            focus = focusSlider.getValue();
            applyDebugToView();
        }
    };

    private Listener focusSetListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                LocationIdStore.parallaxSettings.setFocus(focus);
                return null;
            });
        }
    };

    /**
     * Shared by both radius sliders. It recomputes the radius from them, honouring the lock, and
     * pushes it to the view without saving.
     */
    private Listener radiusChangeListener = x -> {
        applyRadius();
        applyDebugToView();
    };

    private Listener radiusSetListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                LocationIdStore.parallaxSettings.saveRadius(radius);
                return null;
            });
        }
    };

    private Listener speedChangeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            speedRps = speedSlider.getValue();
            applyDebugToView();
        }
    };

    private Listener speedSetListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                LocationIdStore.parallaxSettings.setSpeedRps(speedRps);
                return null;
            });
        }
    };

    /**
     * Restores ParallaxInfo.SPEED_RPS into the field and the slider, and saves it.
     */
    private Listener resetSpeedListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            speedRps = ParallaxInfo.SPEED_RPS;
            speedSlider.setValue(speedRps);
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                LocationIdStore.parallaxSettings.setSpeedRps(speedRps);
                return null;
            });

        }
    };


    /**
     * "+" when the radius is locked, "-" when x and y are separate.
     */
    private String signText(boolean on) {
        return on ? "+"  : "-";
    }

    /**
     * Every slider built here has a 0 to 1 range with two decimals, so the radius and speed values
     * are limited to that range.
     */
    private Slider createSlider() {
        Slider slider = new Slider();
        slider.setTextFormat(new Slider.ValueFormatter() {
			@Override
            public String format(float value) {
                return String.format(Locale.US, "%.2f", value);
            }
        });
        slider.setMinValue(0);
        slider.setMaxValue(1);
        return slider;
    }



    /**
     * Lays out the first row: enable toggle, quality button, focus slider and dump button. The
     * second row holds the radius x slider, the lock button and the speed-row toggle, with the
     * radius y slider and the speed row on their own lines below. Sizes scale by the DPI factor;
     * at dp 2, padding is 20 and spacing 24.
     */
    private LayoutContainer buildPanel() {
        ComponentHost host = stage.getStageHolder().getRenderer().getHost();
        float dp = host.getDpiScale();
        FrameLayout2 layout = new FrameLayout2();
        float padding = 10*dp;
        layout.setSpacing(12*dp);
        layout.setPaddingLeft(padding);
        layout.setPaddingTop(20*dp);
        LayoutContainer panel = new LayoutContainer(layout);
        panel.name = "Parallax Panel";


        LinearCellLayout linearLayout = new LinearCellLayout();
        linearLayout.setSpacing(padding);
        LayoutContainer row1 = new LayoutContainer(linearLayout);
        panel.addChild(row1);

        Button2 focusToggle = new Button2();
        this.focusToggle = focusToggle;
        focusToggle.init();
        focusToggle.setAlignment(Button2.ALIGN_CENTER);
        focusToggle.onClick.add(enableListener);
        row1.addChild(focusToggle);

        Button2 qualityButton = new Button2();
        this.qualityButton = qualityButton;
        qualityButton.init();
        qualityButton.setAlignment(Button2.ALIGN_CENTER);
        qualityButton.onClick.add(qualityListener);
        row1.addChild(qualityButton);

        Slider slider = new Slider();
        slider.setFontStyle(host.getBehavior().getDefaultFontStyle());
        slider.setWidth(160*dp);
        focusSlider = slider;
        slider.setPrefix("Focus ");
        slider.setTextFormat(new Slider.ValueFormatter() {
			@Override
			public String format(float value) {
                return String.format(Locale.US, "%.2f", value);
            }
        });
        slider.setMinValue(0);
        slider.setMaxValue(1);
        if (!Float.isNaN(focus)) {
            slider.setValue(focus);
        }
        slider.changed.add(focusChangeListener);
        slider.released.add(focusSetListener);
        row1.addChild(slider);

        Button2 dumpButton = new Button2();
        dumpButton.init();
        dumpButton.fontStyle = stage.getStageHolder().sceneView.getYostage().smallFontStyle;
        dumpButton.ensureLabel().setText("dump");
        dumpButton.setAlignment(Button2.ALIGN_CENTER);
        dumpButton.onClick.add(dumpListener);
        row1.addChild(dumpButton);


        LinearCellLayout linearCellLayout = new LinearCellLayout();
        linearCellLayout.setSpacing(padding);
        LayoutContainer row2 = new LayoutContainer(linearCellLayout);
        panel.addChild(row2);

        Slider sliderRadius = createSlider();
        float sliderWidth = 250*dp;
        sliderRadius.setWidth(sliderWidth);
        sliderRadius.setPrefix("Radius ");
        radiusXSlider = sliderRadius;
        // Guards against NaN the same way as the focus slider.
        if (!Float.isNaN(radius.getX())) {
            sliderRadius.setValue(radius.getX());
        }
        row2.addChild(sliderRadius);

        sliderRadius = createSlider();
        sliderRadius.setWidth(sliderWidth);
        sliderRadius.setPrefix("Radius.y ");
        radiusYSlider = sliderRadius;
        if (!Float.isNaN(radius.getY())) {
            sliderRadius.setValue(radius.getY());
        }
        // Added to the panel rather than row2, so it sits on its own line; it is shown only while
        // the radius is unlocked.
        panel.addChild(sliderRadius);
        sliderRadius.setVisible(!LocationIdStore.parallaxSettings.isRadiusLocked());

        Button2 button = new Button2();
        button.init();
        parallaxButton = button;
        button.setAlignment(Button2.ALIGN_CENTER);
        // Its click listener and label are attached later by updateRadiusControls.
        row2.addChild(button);

        Button2 speedPanelButton = new Button2();
        speedPanelButton.init();
        speedPanelButton.setText("s");
        speedPanelButton.setAlignment(Button2.ALIGN_CENTER);
        speedPanelButton.onClick.add(speedPanelListener);
        row2.addChild(speedPanelButton);

        LinearCellLayout speedCellLayout = new LinearCellLayout();
        speedCellLayout.setSpacing(padding);
        LayoutContainer speedRow = new LayoutContainer(speedCellLayout);
        panel.addChild(speedRow);
        speedPanel = speedRow;
        speedPanel.setVisible(LocationIdStore.parallaxSettings.isSpeedVisible());

        sliderRadius = createSlider();
        sliderRadius.setWidth(sliderWidth);
        sliderRadius.setPrefix("Speed ");
        speedSlider = sliderRadius;
        // Unlike focus and radius, this is set without a NaN check.
        sliderRadius.setValue(speedRps);
        speedRow.addChild(sliderRadius);

        speedRow.setVisible(LocationIdStore.parallaxSettings.isSpeedVisible());
        sliderRadius.changed.add(speedChangeListener);
        sliderRadius.released.add(speedSetListener);

        Button2 resetSpeedButton = new Button2();
        resetSpeedButton.init();
        resetSpeedButton.setText("r");
        resetSpeedButton.setAlignment(Button2.ALIGN_CENTER);
        resetSpeedButton.onClick.add(resetSpeedListener);
        speedRow.addChild(resetSpeedButton);


        return panel;
    }

    private String stateText() {
        return debugEnabled ? "on" : "off";
    }

    /**
     * Returns null when there is no landscape or no landscape info. Otherwise it reads the
     * parallax settings from the default view's manifest.
     */
    private ParallaxInfo findParallaxInfo() {
        Landscape landscape = stage.getStageHolder().sceneView.getYostage().getLandscape();
        if (landscape == null) {
            return null;
        }
        LandscapeInfo info = landscape.info;
        if (info == null) {
            return null;
        }
        return info.getDefaultView().getManifest().getParallaxInfo();
    }

    /**
     * Disables every value control when debug is off; the enable toggle and dump button are not
     * touched. It also refreshes the quality label, which then shows the manifest's quality.
     */
    private void updateEnabled() {
        focusSlider.setEnabled(debugEnabled);
        qualityButton.setEnabled(debugEnabled);
        radiusXSlider.setEnabled(debugEnabled);
        radiusYSlider.setEnabled(debugEnabled);
        speedSlider.setEnabled(debugEnabled);
        updateQualityLabel();
    }

    /**
     * Shows the focus on the slider without changing the field. With debug off it shows the
     * manifest focus, or 0 if there is no manifest, and a NaN value is shown as 0.
     */
    private void applyFocus() {
        float value = focus;
        if (!debugEnabled) {
            ParallaxInfo manifest = findParallaxInfo();
            if (manifest != null) {
                value = manifest.getFocus();
            } else {
                value = 0;
            }
        }
        if (Float.isNaN(value)) {
            value = 0;
        }
        if (!Float.isNaN(value)) {
            focusSlider.setValue(value);
        }
    }

    /**
     * Reads both sliders into the shared radius. When locked, y copies x, so x 0.4 with the y
     * slider at 0.7 gives (0.4, 0.4).
     */
    private void applyRadius() {
        radius.setX(radiusXSlider.getValue());

        if (LocationIdStore.parallaxSettings.isRadiusLocked()) {
            radius.setY(radius.getX());
        } else {
            radius.setY(radiusYSlider.getValue());
        }
    }

    /**
     * With debug off it shows the manifest speed, or 0 without a manifest. A NaN value leaves the
     * slider unchanged, and the field is never modified.
     */
    private void applySpeed() {
        float value = speedRps;
        if (!debugEnabled) {
            value = 0;
            ParallaxInfo manifest = findParallaxInfo();
            if (manifest != null) {
                value = manifest.getSpeedRps();
            }
        }
        if (!Float.isNaN(value)) {
            speedSlider.setValue(value);
        }
    }

    /**
     * The radius and lock-button listeners are detached while sliders are set and re-attached at
     * the end. Any events from these setValue calls therefore skip recompute and save, and each
     * listener stays attached exactly once however often this runs.
     */
    private void updateRadiusControls() {
        // remove listeners
        radiusXSlider.changed.remove(radiusChangeListener);
        radiusXSlider.released.remove(radiusSetListener);
        radiusYSlider.changed.remove(radiusChangeListener);
        radiusYSlider.released.remove(radiusSetListener);
        parallaxButton.onClick.remove(debugListener);

        float x = radius.getX();
        float y = radius.getY();
        // With debug off, the sliders show the manifest's radius factor, or 0, 0 when there is no
        // manifest; the shared radius itself is left unchanged.
        if (!debugEnabled) {
            ParallaxInfo manifest = findParallaxInfo();
            if (manifest != null) {
                Point2 r = manifest.getRadiusFactor();
                x = r.getX();
                y = r.getY();
            } else {
                x  = 0;
                y = 0;
            }
        }
        radiusXSlider.setValue(x);
        radiusYSlider.setValue(y);
        boolean locked = LocationIdStore.parallaxSettings.isRadiusLocked();

        Button2 button = parallaxButton;
        StyledTextField namField = button.ensureLabel();
        button.invalidate();
        namField.setText(signText(locked));

        // Hiding the y slider changes the panel's layout, so its parent container is invalidated.
        radiusYSlider.setVisible(!locked);
        ((LayoutContainer)radiusYSlider.parent).invalidate();

        // add listeners
        radiusXSlider.changed.add(radiusChangeListener);
        radiusXSlider.released.add(radiusSetListener);
        radiusYSlider.changed.add(radiusChangeListener);
        radiusYSlider.released.add(radiusSetListener);
        parallaxButton.onClick.add(debugListener);
    }

    /**
     * Builds "Q" followed by the quality number, for example "Q3", or plain "Q" for -1. With debug
     * off it uses the manifest quality, or 0 without a manifest.
     */
    private void updateQualityLabel() {
        StyledTextField qualityField = qualityButton.ensureLabel();
        qualityButton.invalidate();
        int qualityValue = quality;
        if (!debugEnabled) {
            if (debugEnabled) {
                qualityValue = 0;
            } else {
                ParallaxInfo manifest = findParallaxInfo();
                qualityValue = manifest != null ? manifest.getQuality() : 0;
            }
        }
        String qualityText = qualityValue == -1 ? "" : Integer.valueOf(qualityValue).toString();
        qualityField.setText("Q" + qualityText);
    }

    /**
     * With the panel visible, it loads every value from settings before the panel is built, so
     * buildPanel's initial slider values use them. The controls are then refreshed, and
     * applyDebugToView runs last so the view gets the final values.
     */
    private void syncWithLandscape() {
        StageScreen screen = stage.getStageHolder().sceneView;
        if (LocationIdStore.parallaxSettings.isPanelVisible()) {
            quality = LocationIdStore.parallaxSettings.getQuality();
            focus = LocationIdStore.parallaxSettings.getFocus();
            speedRps = LocationIdStore.parallaxSettings.getSpeedRps();
            LocationIdStore.parallaxSettings.loadRadius(radius);

            // The panel is built and added to the HUD only once; later calls reuse it.
            if (panel == null) {
                panel = buildPanel();
                screen.getHud().addChild(panel);
            }
            panel.setVisible(true);

            debugEnabled = LocationIdStore.parallaxSettings.isEnabled();
            updateEnabled();

            StyledTextField focusStateField = focusToggle.ensureLabel();
            focusToggle.invalidate();
            focusStateField.setText(stateText());

            updateQualityLabel();
            applyFocus();
            updateRadiusControls();
            applySpeed();
            applyDebugToView();
            return;
        }
        // If the panel was never built, there is nothing to hide or reset, and the view is left
        // untouched.
        if (panel == null) {
            return;
        }
        panel.setVisible(false);
        applyDebugToView();
        screen.invalidate();
    }

    /**
     * Each dialog index maps directly to a quality: "3" is index 3 and gives quality 3. Index 0,
     * "Default", becomes -1.
     */
    public void	showQualityDialog() {

        CharSequence[] items = {"Default", "1", "2", "3", "4", "5"};

        AlertDialog.Builder builder = new AlertDialog.Builder(stage.getContext());
        builder.setTitle("Parallax quality");
        // item 0 stands for the default quality, stored as -1
        int checked = quality != -1 ? quality : 0;
        builder.setSingleChoiceItems(items, checked, (dialog, which) -> {
            quality = which;
            if (which == 0) {
                quality = -1;
            }
            // Saved on the dialog's click thread; the log, view push and label refresh are then
            // posted to the stage thread.
            LocationIdStore.parallaxSettings.setQuality(quality);
            stage.getThreadController().post(() -> {
                DebugLog.logInfo("Quality selected, quality=" + quality);
                applyDebugToView();
                updateQualityLabel();
                return null;
            });
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Acts only on a PhotoLandscape whose view is a PhotoLandscapeView. Values are pushed only
     * while the panel is visible and debug is on; otherwise NaN, -1 and null are passed in their
     * place.
     */
    private void applyDebugToView() {
        Landscape landscape = stage.getStageHolder().sceneView.getYostage().getLandscape();

        if (!(landscape instanceof PhotoLandscape)) {
            return;
        }

        boolean enabled = LocationIdStore.parallaxSettings.isPanelVisible() && debugEnabled;

        PhotoLandscape photoLandscape = (PhotoLandscape) landscape;

        if (!(photoLandscape.getView() instanceof PhotoLandscapeView)) {
            return;
        }

        PhotoLandscapeView lview = (PhotoLandscapeView) photoLandscape.getView();
        PhotoLand photoLand = lview.getPhotoLand();
        lview.setDebugParallaxAnimation(enabled);
        lview.setDebugParallaxSpeed(enabled ? speedRps : Float.NaN);
        photoLand.setDebugParallaxQuality(enabled ? quality : -1);
        photoLand.setDebugParallaxFocus(enabled ? focus : Float.NaN);
        photoLand.setDebugParallaxRadius(enabled ? radius : null);
    }

    /**
     * Removes only the options listener; the landscape listener added by subscribe stays attached.
     */
    public void unsubscribe() {
        Options.getRead().onChange.remove(optionsListener);
    }

    /**
     * Syncs immediately so the panel reflects the current settings without waiting for an options
     * change.
     */
    public void subscribe() {
        Options.getRead().onChange.add(optionsListener);
        syncWithLandscape();

        StageScreen stageScreen = stage.getStageHolder().sceneView;
        stageScreen.yostage.onLandscapeChange.add(landscapeListener);
    }

    /**
     * When the landscape changes, the current values are pushed into the new landscape's view.
     */
    private Listener landscapeListener = x -> {
        applyDebugToView();
    };

    /**
     * Null until syncWithLandscape first finds the panel marked visible.
     */
    public LayoutContainer getPanel() {
        return panel;
    }

    /**
     * attach and detach simply delegate to subscribe and unsubscribe.
     */
    public void attach() {
        subscribe();
    }

    public void detach() {
        unsubscribe();
    }
}

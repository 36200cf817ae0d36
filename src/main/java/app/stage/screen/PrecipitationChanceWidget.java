/*
 * Shows a localized precipitation type label next to a percentage label. The two labels sit in a
 * reversed linear layout wrapped in a skinned component. updateChance runs on construction, on
 * every moment-model change and on refresh. It reads the sky precipitation, and the view shows
 * only when data exists, the build is not a test build, the app is not sleeping and the host's
 * offsetY is 0. The host is invalidated only when visibility actually flips.
 */
package app.stage.screen;

import app.main.AppController;

import app.core.DebugLog;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedComponent;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.util.CoreUtils;

import yo.lib.model.weather.model.part.Precipitation;

/**
 * Displays precipitation chance like "rain chance <percent>"
 */
public class PrecipitationChanceWidget {
    private StageScreen host;
    private Button2 chanceLabel;
    private Button2 percentLabel;
    /**
     * Registered in the constructor and removed only by dispose.
     */
    private final Listener<Event> precipitationListener = e -> updateChance();
    private SkinnedComponent precipitationView;

    public PrecipitationChanceWidget(StageScreen host) {
        this.host = host;
        ComponentHost componentHost = this.host.getStage().getComponentHost();
        // A zero gap is applied as end padding on the type label and start padding on the percent
        // label.
        int labelsGap = 0;
        LinearCellLayout layout = new LinearCellLayout();
        layout.reversed = true;
        LayoutContainer precipitationLabel = new LayoutContainer(layout);

        chanceLabel = new Button2();
        chanceLabel.name = "yo-transparent-button";
        chanceLabel.supportsRtl = true;
        chanceLabel.init();
        chanceLabel.setPaddingEnd(labelsGap);
        chanceLabel.ensureLabel().setFontStyle(componentHost.getFontStyles().getDefault());
        precipitationLabel.addChild(chanceLabel);

        percentLabel = new Button2();
        percentLabel.supportsRtl = true;
        percentLabel.name = "yo-transparent-button";
        percentLabel.init();
        percentLabel.setPaddingStart(labelsGap);
        percentLabel.ensureLabel().setFontStyle(componentHost.getFontStyles().getDefault());
        precipitationLabel.addChild(percentLabel);

        // The view starts hidden and non-interactive, and only updateChance makes it visible.
        precipitationView = new SkinnedComponent(precipitationLabel);
        precipitationView.name = "precipitationChance";
        precipitationView.supportsRtl = true;
        precipitationView.setInteractive(false);
        precipitationView.setVisible(false);

        this.host.getApp().getModel().getMomentModel().onChange.add(precipitationListener);
        precipitationView.setVisible(false);
        updateChance();
    }

    private void updateChance() {
        AppController controller = host.getApp();
        Precipitation precipitation = controller.getModel().getMomentModel().weather.sky.precipitation;
        // NaN marks missing data. It makes visible false, so the labels keep their old text while
        // hidden.
        float chance = Float.NaN;
        if (precipitation.have()) {
            chance = precipitation.probability;
        }

        boolean visible = !Float.isNaN(chance) && !DebugLog.isTestBuild && !controller.getSleepController().isSleeping() && host.getOffsetY() == 0;
        // Comparing with the current state avoids invalidating the host when nothing changed.
        if (precipitationView.isVisible() != visible) {
            precipitationView.setVisible(visible);
            host.invalidate();
        }
        if (!visible) {
            return;
        }

        String type;
        // The mode string chooses the label: rain, snow, or a generic precipitation label for any
        // other value, including null.
        if (CoreUtils.areEqual(precipitation.mode, "rain")) {
            type = LocaleManager.getString("Rain chance");
        } else if (CoreUtils.areEqual(precipitation.mode, "snow")) {
            type = LocaleManager.getString("Snow chance");
        } else {
            type = LocaleManager.getString("Precipitation chance");
        }
        // The trailing space separates the type text from the percent label.
        type += " ";
        chanceLabel.setText(type);

        // The probability is a fraction, so 0.35 gives "35%" and 0.126 gives 12.6, which rounds to
        // "13%".
        String percent = Math.round(chance * 100) + "%";
        percentLabel.setText(percent);
    }

    public void dispose() {
        host.getApp().getModel().getMomentModel().onChange.remove(precipitationListener);
    }

    public UiControl getView() {
        return precipitationView;
    }

    public void refresh() {
        updateChance();
    }
}

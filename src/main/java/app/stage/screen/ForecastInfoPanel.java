/*
 * Non-interactive panel that shows the localized "Weather forecast" label in the stage's default
 * font.
 */
package app.stage.screen;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.SkinnedComponent;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.locale.LocaleManager;

public class ForecastInfoPanel extends SkinnedComponent {
    public ForecastInfoPanel() {
        super(createContent());
    }

    /**
     * Static because the content must exist before the SkinnedComponent constructor runs.
     */
    private static Button2 createContent() {
        Button2 o = new Button2();
        return o;
    }

    @Override
    protected void doAdded() {
        // Styling waits until the panel is added, because the font comes from the stage's UI
        // manager.
        FontSpec textFormat = getStage().getUiManager().getBehavior().getDefaultFont();
        Button2 content = (Button2) getContent();
        content.fontStyle = textFormat;
        content.ensureLabel().setAlphaKey(LocaleManager.getString("Weather forecast"));
        content.setInteractive(false);
        content.apply();
    }
}

/*
 * Shows "UV index" followed by its value. The row is hidden when there is no weather or the index
 * is not provided. A single text field is created on the first attach; update toggles its
 * visibility, sets the text only when it is visible, and reapplies the colors either way.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.model.weather.model.MomentWeather;

public class UvIndexLine extends TabletInspectorLine {
    private StyledTextField myTxt;

    public UvIndexLine() {
    }

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myTxt == null) {
            this.myTxt = new StyledTextField(this.myHost.fontStyle);
            this.myTxt.alignment = 0;
        }
    }

    public void doDetach() {
    }

    public DisplayObject getView() {
        return this.myTxt;
    }

    public void onSchemeChange() {
        updateColor();
    }

    public void update() {
        MomentWeather weather = this.myHost.getMomentModel().weather;
        boolean visible = weather.have && weather.ultraVioletIndex.isProvided();
        this.myTxt.setVisible(visible);
        // While the row is hidden, its text is left as it was, so the old value stays in the field
        // until the index is provided again.
        if (visible) {
            this.myTxt.setText(LocaleManager.getString("UV index") + " " + weather.ultraVioletIndex.value);
        }
        updateColor();
    }
}

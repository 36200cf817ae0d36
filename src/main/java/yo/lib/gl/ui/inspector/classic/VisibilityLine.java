/*
 * Shows the formatted visibility from the host's weather model in one text field. The field is
 * hidden whenever the model has no weather. It is built on the first attach; update toggles its
 * visibility, sets the text only while it is visible, and always reapplies the colors.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class VisibilityLine extends TabletInspectorLine {
    private StyledTextField myTxt;

    public VisibilityLine() {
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
        boolean have = weather.have;
        // Visibility here depends only on weather.have, unlike the UV and water rows, which also
        // check whether their value is provided.
        this.myTxt.setVisible(have);
        if (have) {
            this.myTxt.setText(WeatherUtil.formatVisibility(weather));
        }
        updateColor();
    }
}

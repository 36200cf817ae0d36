/*
 * Shows the current temperature, formatted from the host's weather model in the host's temperature
 * font. A single text field is created on the first attach and reused after that. update sets the
 * text and then the colors, while onSchemeChange reapplies only the colors.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.weather.WeatherUtil;

public class TemperatureLine extends TabletInspectorLine {
    private StyledTextField myTxt;

    public TemperatureLine() {
    }

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myTxt == null) {
            this.myTxt = new StyledTextField(this.myHost.temperatureFontStyle);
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
        this.myTxt.setText(WeatherUtil.formatTemperature(this.myHost.getMomentModel().weather, false));
        updateColor();
    }
}

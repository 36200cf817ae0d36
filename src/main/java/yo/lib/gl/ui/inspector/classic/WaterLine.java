/*
 * Shows the swimming water temperature, prefixed with the localized "Water", in one text field.
 * The field is visible only when weather is present and the swimming temperature is provided. The
 * text is set only in that case, and the colors are reapplied on every update and scheme change.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class WaterLine extends TabletInspectorLine {
    private StyledTextField myTxt;

    public WaterLine() {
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
        YoNumber temperature = weather.water.swimmingTemperature;
        boolean have = weather.have && temperature.isProvided();
        if (have) {
            // Formats the swimming value through WeatherUtil's temperature formatter, passing the
            // YoNumber explicitly along with the weather.
            this.myTxt.setText(LocaleManager.getString("Water") + " " + WeatherUtil.formatTemperature(weather, temperature, false, false));
        }
        this.myTxt.setVisible(have);
        updateColor();
    }
}

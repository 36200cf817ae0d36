/*
 * Shows the formatted humidity as a text line that is hidden while the moment weather has no data,
 * taking its color and alpha from the host.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class HumidityLine extends TabletInspectorLine {
	private StyledTextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		// Guard keeps one text field across reattaches.
		if (myTxt != null) return;
		myTxt = new StyledTextField(myHost.fontStyle);
		myTxt.alignment = 0;
	}

	@Override
	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		MomentModel momentModel = myHost.getMomentModel();
		MomentWeather weather = momentModel.weather;
		boolean isHumidityVisible = weather.have;
		// Text changes only while weather is present, so a hidden line keeps its last text until
		// data returns.
		if (isHumidityVisible) {
			String s = WeatherUtil.formatHumidity(weather);
			myTxt.setText(s);
		}
		myTxt.setVisible(isHumidityVisible);
		updateColor();
	}
}

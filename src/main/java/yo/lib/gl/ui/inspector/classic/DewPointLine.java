/*
 * Shows the formatted dew point as a text line, visible only while the moment weather has data and
 * colored from the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class DewPointLine extends TabletInspectorLine {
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
		boolean isDewPointVisible = weather.have;
		// Visibility is set before the text; while hidden the text is left as it was.
		myTxt.setVisible(isDewPointVisible);
		if (isDewPointVisible) {
			String s = WeatherUtil.formatDewPoint(weather);
			myTxt.setText(s);
		}
		updateColor();
	}
}

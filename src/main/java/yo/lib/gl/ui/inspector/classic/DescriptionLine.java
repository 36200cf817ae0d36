/*
 * Shows the formatted weather description as a text line that is hidden while the moment weather
 * has no data, recolored from the host on each update and scheme change.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.SkyDescription;

public class DescriptionLine extends TabletInspectorLine {
	private StyledTextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		// Made once; later attaches reuse the field.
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
		SkyDescription description = weather.sky.description;
		boolean isDescriptionVisible = weather.have;
		// Text is only set while weather is present, so a hidden line keeps its last text until
		// data returns.
		if (isDescriptionVisible) {
			String s = WeatherUtil.formatDescription(weather);
			myTxt.setText(s);
		}
		myTxt.setVisible(isDescriptionVisible);
		updateColor();
	}
}

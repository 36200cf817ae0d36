/*
 * Shows which provider served the last forecast response as a small, left-aligned transparent
 * button whose label is rebuilt on each update.
 */
package yo.lib.gl.ui.inspector.classic;

import app.render.ThreadStage;

import rs.lib.gl.control.Button2;
import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class ForecastProviderLine extends TabletInspectorLine {
	private Button2 myButton;

	public ForecastProviderLine() {

		// Reads the scale from the current thread stage, so the line must be built while one is
		// current; padding is one scaled unit per side and the touch target is at least 50 scaled
		// units tall.
		float s = ThreadStage.Companion.getCurrent().getUiManager().getScale();
		myButton = new Button2();
		((DisplayObject) myButton).name = "yo-transparent-button";
		myButton.init();
		myButton.handlesTouch = true;
		myButton.setAlignment(Button2.ALIGN_LEFT);
		myButton.setAlphaKey("alpha");
		myButton.setColorKey("color");
		myButton.setPaddingTop(s);
		myButton.setPaddingBottom(s);
		myButton.setPaddingLeft(s);
		myButton.setPaddingRight(s);
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		myButton.minTouchHeight = 50 * s;
	}

	@Override
	public void doAttach() {
		myButton.fontStyle = myHost.smallFontStyle;
	}

	@Override
	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}

	@Override
	public void update() {
		MomentModel momentModel = myHost.getMomentModel();
		String s = momentModel.location.weather.forecast.getLastResponseProviderId();
		// A missing provider id is formatted as "default" instead.
		if (s == null) s = "default";
		s = WeatherUtil.formatForecastProvider(s);
		myButton.ensureLabel().setText(s);
		myButton.validate();
	}
}

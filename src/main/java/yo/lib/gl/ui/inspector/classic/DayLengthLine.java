/*
 * Shows the moment model's day length as one left-aligned text line colored from the host's text
 * color and alpha; unlike the weather lines it never hides itself.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.model.location.moment.MomentModelUtil;

public class DayLengthLine extends TabletInspectorLine {
	private StyledTextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		// The text field is made once, so reattaching keeps the same view.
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
		String text = MomentModelUtil.formatDayLength(myHost.getMomentModel());
		myTxt.setText(text);
		updateColor();
	}
}

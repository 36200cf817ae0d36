/*
 * Landscape part that shows a sun glow box over the view: attaching creates, adds and initializes
 * the box, layout sizes it to the view, and detaching disposes it.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.sky.space.SunGlowBox;

public class SunGlowBoxPart extends LandscapePart {
	private SunGlowBox myBox;
	
	/**
	 * doLayout uses myBox, so it runs only after the box is created and added.
	 */
	protected void doAttach() {
		getYostage();
		myBox = new SunGlowBox(getView());
		getContentContainer().addChild(myBox);
		myBox.init();
		doLayout();
	}
	
	protected void doDetach() {
		myBox.dispose();
	}

	@Override
	protected void doLayout() {
		LandscapeView v = getView();
		myBox.setSize(v.getWidth(), v.getHeight());
	}

}

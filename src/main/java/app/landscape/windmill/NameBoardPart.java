/*
 * Draws the location title on a static board. Attach creates and scales a text field and adds it
 * to the content container before the base attach runs. Detach removes it. Each update resets the
 * text, centers it on the board and tints it with the stage's light color transform at the board's
 * distance.
 */
package app.landscape.windmill;

import app.text.layout.StyledTextField;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.LocationInfo;

/**
 * Shows location name on station name board
 */
public final class NameBoardPart extends StaticObjectPart {
	private StyledTextField text;

	private float[] colorTransform = ColorMath.Companion.createIdentity();

	private float textScale = 1.0F;

	public NameBoardPart(String path, float distance) {
		super(path, distance);
		this.setMaterial("light");
	}

	@Override
	protected void doAttach() {
		FontSpec font = this.getYostage().mediumFontStyle;
		this.text = new StyledTextField(font);
		float fontSize = font.getSize();
		// Sizes the text to 14 vector units. For example, a font size of 28 at vector scale 1
		// gives a scale of 0.5.
		this.textScale = 14 * this.getVectorScale() / fontSize;
		this.text.setScaleX(this.textScale);
		this.text.setScaleY(this.textScale);
		this.text.setFiltering(2);
		// Divided by textScale so the spacing ends up as 1.5 vector units after the field is
		// scaled.
		this.text.setLetterSpacing(this.getVectorScale() * 1.5F / this.textScale);
		this.text.setColor(7829367);
		DisplayObjectContainer contentContainer = this.getContentContainer();
		contentContainer.addChild(this.text);
		super.doAttach();
	}

	@Override
	protected void doDetach() {
		DisplayObjectContainer contentContainer = this.getContentContainer();
		contentContainer.removeChild(this.text);
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
	}

	@Override
	protected void doUpdate() {
		super.doUpdate();
		LocationInfo info = this.getStageModel().getLocation().getInfo();
		String title = info != null ? info.formatTitle() : null;
		// A missing location info or title shows as "?".
		if(title == null) {
			title = "?";
		}
		
		this.text.setText(title);
		
		// The board is 201.5 by 18.95 vector units. The text's width and height are scaled by
		// textScale before half is subtracted to center it.
		float centerX = this.getVectorScale() * 201.5F / 2;
		this.text.setX(centerX - this.text.getWidth() * this.textScale / 2.0F);
		
		float centerY = this.getVectorScale() * 18.95F / 2;
		this.text.setY(centerY - this.text.getHeight() * this.textScale / 2.0F);
		
		float[] textTransform = this.text.requestColorTransform();
		// Resets the base gray before multiplying, so the light tint starts from a fixed color
		// every update.
		ColorMath.setColorRgba(textTransform, 7829367, 1.0F);
		this.getStageModel().findColorTransform(this.colorTransform, this.getDistance(), "light");
		ColorMath.multiplyInPlace(textTransform, this.colorTransform);
		this.text.setColorTransform(textTransform);
	}
}

/*
 * Decorates a cinema marquee. bindPoster finds the day and night backgrounds and adds a centered,
 * upper-cased title. applyLight later switches between the backgrounds and tints them and the
 * title. bindPoster must run before applyLight, which reads the fields it sets.
 */
package app.town.lineup;

import app.text.layout.StyledTextField;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;

public class PosterDecor {
	private DisplayObjectContainer marquee;
	private DisplayObject background;
	private DisplayObject backgroundNight;
	private StyledTextField titleText;
	private PosterHousePart owner;

	public PosterDecor(PosterHousePart owner) {
		this.owner = owner;
	}

	public void bindPoster(DisplayObjectContainer marquee, PosterInfo poster) {
		this.marquee = marquee;
		this.background = marquee.getChildByName("background");
		this.backgroundNight = marquee.getChildByName("background_night");
		FontSpec font = owner.getYostage().mediumFontStyle;
		this.titleText = new StyledTextField(font);
		float fontSize = font.getSize();
		float R = owner.getVectorScale();
		// The scale maps the font to a 12-unit vector size. With R = 1 and a font size of 24,
		// scale is 0.5.
		float scale = (12.0f * R) / fontSize;
		this.titleText.setFiltering(1);
		this.titleText.setScaleX(scale);
		this.titleText.setScaleY(scale);
		this.titleText.setColor(0x555555);
		// The spacing is divided by scale so that the gap is 2.5 R once the text is scaled. With
		// scale 0.5 that is 5 before scaling.
		this.titleText.setLetterSpacing((2.5f * R) / scale);
		this.marquee.addChild(this.titleText);
		String title = poster.title;
		title = title.toUpperCase();
		this.titleText.setText(title);
		StyledTextField TMP = this.titleText;
		// Centers the text in a 160 R by 20 R box. With R = 1, width 100 and scale 0.5, x = 80 −
		// 25 = 55.
		float x = (160.0f * R) / 2;
		TMP.setX(x - (TMP.getWidth() * scale) / 2.0f);
		StyledTextField TMP_1 = this.titleText;
		float y = (20.0f * R) / 2;
		TMP_1.setY(y - (TMP_1.getHeight() * scale) / 2.0f);
	}

	public void applyLight(float[] lightD, float[] lightN, boolean isNight) {
		this.background.setVisible(!isNight);
		this.backgroundNight.setVisible(isNight);
		if (isNight) {
			this.backgroundNight.setColorTransform(lightN);
		} else {
			this.background.setColorTransform(lightD);
		}
		float[] ct = this.titleText.requestColorTransform();
		ColorMath.setAddColorOpaque(ct, 0x555555);
		// The add color is reset to the title color, then the title is multiplied by the day light
		// in every case, even at night.
		ColorMath.multiplyInPlace(ct, lightD);
		this.titleText.setColorTransform(ct);
	}

}

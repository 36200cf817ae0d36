/*
 * Shows the location title as a small label on a water tower that carries a garland child part.
 * update fits the title into one or two lines, picks a font size from the widest line and centres
 * the label. updateLight tints the body, label and snow. A full stage model change reruns update,
 * and a light-only change reruns just the tinting.
 */
package app.halloween;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.color.ColorMath;

import app.text.layout.StyledTextField;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WaterTowerPart extends LandscapePart {
	private StyledTextField label;
	private float[] colorTransform = ColorMath.instance.createIdentity();
	private DisplayObject body;
	private DisplayObject snow;

    public WaterTowerPart () {
		super("waterTower");
		GarlandPart part = new GarlandPart("garland");
		part.setDistance(1200);
		part.setStyle(4);
		part.frameFraction = 0.5f;
		add(part);
    }

    private void update () {
		String text = stageModel.getLocation().getInfo().formatTitle();
		if (text == null) {
			text = "";
		}

		label.setText(text);
		float htmlFontSize = label.style.getSize();

		float scale = getVectorScale();
		float initTextFontSize = 12 * scale;

		// This ratio makes the label's style font size render at 12 * scale.
		float sizeScale = initTextFontSize / htmlFontSize;

		label.setText(text);
		label.setScaleX(sizeScale);
		label.setScaleY(sizeScale);
		int textWidth0 = (int)(label.getWidth() * sizeScale);

		ArrayList<String> lines = new ArrayList<String>();
		// Splits at the first space into two lines, leaving any later spaces on the second, so
		// "New York" becomes "New" and "York". Without a space it splits at the first hyphen,
		// which stays on the first line. A title with neither is halved by character count only
		// when the check against 62 * scale passes.
		int i = text.indexOf(" ");
		if (i != -1) {
			lines.add(text.substring(0, i));
			lines.add(text.substring(i + 1));
		} else {
			i = text.indexOf("-");
			if (i != -1) {
				lines.add(text.substring(0, i+1));
				lines.add(text.substring(i+1));
			} else if (textWidth0 * sizeScale > 62 * scale) {
				i = (int)(text.length() / 2f);
				lines.add(text.substring(0, i));
				lines.add(text.substring(i));
			} else {
				lines.add(text);
			}
		}

		String textWrapped = "";
		int textWidth = 0;
		// Measures each line on its own and keeps the widest in textWidth, while joining the lines
		// with newlines.
		for(i=0; i<lines.size(); i++) {
			if (i != 0) {
				textWrapped += "\n";
			}
			String line = lines.get(i);
			label.setText(line);
			int lineWidth = (int)(label.getWidth() * sizeScale);
			if (lineWidth > textWidth) {
				textWidth = lineWidth;
			}

			textWrapped += line;
		}

		// Later checks override earlier ones, so the largest threshold exceeded wins. A widest
		// line of 55 * scale passes 36 and 50, giving size 10 and a final scale of sizeScale * 10
		// / 14.
		int fontSize = 14;
		if (textWidth > 36 * scale) {
		    fontSize = 12;
		}

		if (textWidth > 50 * scale) {
		    fontSize = 10;
		}

		if (textWidth > 60 * scale) {
			fontSize = 8;
		}
		if (textWidth > 120 * scale) {
		    fontSize = 4;
		}

		float finalScale = sizeScale * fontSize / 14f;
		label.setScaleX(finalScale);
		label.setScaleY(finalScale);

		float x = 40 * getVectorScale();
		float y = 43 * getVectorScale();

		label.setText(textWrapped);

		// Centres the wrapped label on the point (40, 43) times the vector scale, using its size
		// after scaling.
		label.setX(x - label.getWidth() * finalScale / 2);
        label.setY(y - label.getHeight() * finalScale / 2);

        updateLight();
    }

    private void updateLight() {
		stageModel.findColorTransform(colorTransform, 1200);
		body.setColorTransform(colorTransform);
		stageModel.findColorTransform(colorTransform, 1200);

		// The label gets a black add color multiplied by the light transform and is drawn at 0.4
		// alpha.
		float[] lct = label.requestColorTransform();
		ColorMath.setAddColorOpaque(lct, 0x000000);
		ColorMath.multiplyInPlace(lct, colorTransform);
		label.applyColorTransform();
		label.setAlpha(0.4f);

        if (snow != null) {
			stageModel.findColorTransform(colorTransform, 1200, "snow");
			snow.setColorTransform(colorTransform);
		}
	}
	
	@Override
	protected void doAttach() {
		body = getContentContainer().getChildByName("body");
		snow = getContentContainer().getChildByName("snow");

		// The label is created before update, which sets its text and layout.
		FontSpec spec = getYostage().mediumFontStyle;
		label = new StyledTextField(spec);
		label.name = "label";
        label.setColor(0x0);
        label.setFiltering(1);
		getContentContainer().addChild(label);

		update();
	}
	
	@Override
	protected void doDetach() {
		getContentContainer().removeChild(label);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) {
			update();
		} else if(delta.light) {
			updateLight();
		}
	}
}

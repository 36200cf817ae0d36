/*
 * Renders a display tree as indented text, one line per object with only its non-default
 * properties. dump returns null for a null root and otherwise recurses from the root with an empty
 * indent.
 */
package rs.lib.gl.display;

import java.math.BigDecimal;

import app.core.DebugLog;
import app.render.AnimatedTexture;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import rs.lib.gl.actor.Actor;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class DisplayDumper {

	public static String dump(DisplayObject o) {
		if (o == null) return null;
		return dumpNode(o, "", 1);
	}
	
	private static String dumpNode(DisplayObject o, String indent, float level) {
		String s = "";
		s += indent;
		if (!o.isVisible()) s += "[INVISIBLE]";
		
		String name = o.name;
		boolean isMc = o instanceof AnimatedTexture;
		if (isMc) s += "[MovieClip] ";
		
		// A text field without a name is labelled by its quoted text.
		if (o instanceof StyledTextField && name == null) {
			name = "[txt] \"" + ((StyledTextField)o).getText() + "\"";
		}
		
		if (name == null) name = o.getClass().getName();
		// new BigDecimal(float) prints the exact binary value and throws for NaN or infinity; in
		// that case the name and coordinates are left out of this line and only logged.
		try {
			s += name + ", x=" + new BigDecimal(o.getX()).toString() + ", y=" + new BigDecimal(o.getY()).toString();
		}
		catch (RuntimeException e) {
			DebugLog.logSevere(e.toString() + "\n o.x=" + o.getX() + ", o.y=" + o.getY() + ", name=" + name);
		}		
		
		if (o instanceof TextureSprite) {
			TextureSprite sprite = (TextureSprite)o;
			s += ", width=" + sprite.getWidth() + ", height=" + sprite.getHeight(); 
		}
		
		if (o.getPivotX() != 0 || o.getPivotY() != 0) {
			s += ", pivotX=" + o.getPivotX() + ", pivotY=" + o.getPivotY();
		}
		
		// Rotation is stored in radians and shown in degrees; NaN and zero are omitted.
		if (!Float.isNaN(o.getRotation()) && o.getRotation() != 0) s += ", angle=" + o.getRotation() * 180 / Math.PI;
		if (o instanceof Actor) s += ", actor.z=" + ((Actor)o).getWorldZ();
		if (!Float.isNaN(o.pseudoZ)) s += ", pseudoZ=" + o.pseudoZ;
		
		if (o instanceof SizedObject) {
			SizedObject sizedObject = (SizedObject)o; 
			s += ", size: " + sizedObject.getWidth() + ", " + sizedObject.getHeight();
		}
		
		if (isMc) { 
			AnimatedTexture mc = (AnimatedTexture)o;
			s += ", currentFrame=" + mc.getCurrentFrame() + ", numFrames=" + mc.getFrameCount();
		}
		
		if (o.getAlpha() != 1) s += ", alpha=" + o.getAlpha();
		float sx = o.getScaleX();
		float sy = o.getScaleY();
		// Scale goes on its own line, indented like the object's line.
		if (sx != 1 || sy != 1) s += "\n" + indent + "scaleX=" + sx + ", scaleY=" + sy;
		s += "\n";
		
		if (o instanceof DisplayObjectContainer) {
			DisplayObjectContainer container = (DisplayObjectContainer)o;
			// Each level of children adds two spaces of indent; invisible children are still
			// listed, marked [INVISIBLE].
			for (DisplayObject child: container.getChildren()) {
				s += dumpNode(child, indent + "  ", level + 1);
			}
		}
		
		return s;
	}
}

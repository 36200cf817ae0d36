/*
 * Pushes one color transform down a display tree: TextureSprite objects receive it, containers
 * pass it to their visible children recursively, and other objects are skipped.
 */
package app.render;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public final class DisplayUtil {
    public static final void applyColorTransform(DisplayObject displayObject, float[] colorTransform) {
        int numChildren;
        // A null transform leaves the whole tree unchanged.
        if (colorTransform == null) {
            return;
        }

        if (displayObject instanceof TextureSprite) {
            // A TextureSprite ends the descent here, so any children it holds are not visited.
            displayObject.setColorTransform(colorTransform);
        } else {
            if (displayObject instanceof DisplayObjectContainer) {
                DisplayObjectContainer container = (DisplayObjectContainer) displayObject;
                numChildren = container.getChildren().size();

                for (int i = 0; i < numChildren; ++i) {
                    DisplayObject child = container.getChildAt(i);
                    if (child.isVisible()) {
                        applyColorTransform(child, colorTransform);
                    }
                }
            }
        }
    }

    private DisplayUtil() {
    }
}

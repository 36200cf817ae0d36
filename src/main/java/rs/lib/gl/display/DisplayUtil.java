/*
 * Static helpers that treat display objects of several unrelated kinds alike: finding children by
 * slash-separated path, reading and setting width and height by testing each known type in a fixed
 * order, measuring a subtree, attaching or detaching a child, and cloning sprites, animations and
 * containers. The three public singleton fields refer to one object, and internal calls go through
 * it even though every helper is static. Sizing helpers give 0 or do nothing for types they do not
 * recognise.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.render.AnimatedTexture;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import rs.lib.gl.control.UiControl;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;

public final class DisplayUtil {
	public static final DisplayUtil instance = new DisplayUtil();
	public static final DisplayUtil INSTANCE = instance;
	public static final DisplayUtil Companion = instance;
	
	private DisplayUtil() {
		super();
	}

	// Path segments are separated by "/"
	public static final DisplayObject getChildByPath(DisplayObject dob, String pathIn) {
        // Anything that is not a container yields null, so a null child from an earlier segment
        // also ends the walk with null.
        DisplayObjectContainer parent = dob instanceof DisplayObjectContainer ? (DisplayObjectContainer) dob : null;
        if (parent == null) {
            return null;
        }
        String path = pathIn;
        // Only the first slash splits: "a/b/c" looks up "a" here and passes "b/c" to the recursive
        // call.
        int k = path.indexOf("/");
        String name = path;
        String rest = null;
        if (k != -1) {
            name = path.substring(0, k);
            rest = path.substring(k + 1);
        }
        DisplayObject child = parent.getChildByName(name);
        return rest == null ? child : instance.getChildByPath(child, rest);
    }

	public static final TextureSprite getSpriteByPath(DisplayObject parent, String path) {
        // Returns null when the path ends at anything but a TextureSprite.
        DisplayObject object = instance.getChildByPath(parent, path);
        return object instanceof TextureSprite ? (TextureSprite) object : null;
    }

    public static final float getObjectHeight(DisplayObject dob) {
        // The first matching type wins, so an object of several of these types is measured by the
        // earliest check; unknown types and null give 0.
        if (dob instanceof UiControl) {
            return ((UiControl) dob).getHeight();
        }
        if (dob instanceof SizedObject) {
            return ((SizedObject) dob).getHeight();
        }
        if (dob instanceof StyledTextField) {
            return ((StyledTextField) dob).getHeight();
        }
        if (dob instanceof TextureSprite) {
            return ((TextureSprite) dob).getHeight();
        }
        if (dob instanceof SizeableImage) {
            return ((SizeableImage) dob).getHeight();
        }
        return 0.0f;
    }

	public static final float getObjectWidth(DisplayObject dob) {
        // Same type order as getObjectHeight.
        if (dob instanceof UiControl) {
            return ((UiControl) dob).getWidth();
        }
        if (dob instanceof SizedObject) {
            return ((SizedObject) dob).getWidth();
        }
        if (dob instanceof StyledTextField) {
            return ((StyledTextField) dob).getWidth();
        }
        if (dob instanceof TextureSprite) {
            return ((TextureSprite) dob).getWidth();
        }
        if (dob instanceof SizeableImage) {
            return ((SizeableImage) dob).getWidth();
        }
        return 0.0f;
    }

	public static final void validateObject(DisplayObject dob) {
        // Only UiControl objects are validated; others are left as they are.
        if (dob instanceof UiControl) {
            ((UiControl) dob).validate();
        }
    }

    private static void accumulateBounds(DisplayObject dob, Point2 point) {
        // Positions are ignored: the result is the largest width and the largest height found in
        // the subtree, not their union. The object itself counts even when invisible, but
        // invisible children are skipped with their whole subtree.
        point.setX(Math.max(point.getX(), instance.getObjectWidth(dob)));
        point.setY(Math.max(point.getY(), instance.getObjectHeight(dob)));
        if (!(dob instanceof DisplayObjectContainer)) {
            return;
        }
        DisplayObjectContainer container = (DisplayObjectContainer) dob;
        int len = container.getChildren().size();
        for (int i = 0; i < len; i++) {
            DisplayObject child = container.getChildren().get(i);
            DisplayObject childDob = child;
            if (childDob.isVisible()) {
                instance.accumulateBounds(childDob, point);
            }
        }
    }

    public static final boolean isDescendantOf(DisplayObject container, DisplayObject dob) {
        // The walk up the parent chain counts the object itself as its own descendant; a null
        // object gives false.
        while (dob != null) {
            if (dob == container) {
                return true;
            }
            dob = dob.parent;
        }
        return false;
    }

    public static final void measureBounds(DisplayObject dob, Point2 outPoint) {
        // Reset first because accumulateBounds only ever raises the values.
        outPoint.setX(0.0f);
        outPoint.setY(0.0f);
        instance.accumulateBounds(dob, outPoint);
    }

	public static final Rectangle getBounds(DisplayObject dob) {
        Point2 sp = new Point2();
        instance.measureBounds(dob, sp);
        // Each side is at least 30 density-scaled units and the rectangle is centred on the
        // measured box: with density scale 2 and a 10x100 measure, minSize 60 gives (-25, 0, 60,
        // 100).
        float minSize = DisplayInfo.densityScale * 30.0f;
        float w = Math.max(sp.getX(), minSize);
        float h = Math.max(sp.getY(), minSize);
        return new Rectangle((sp.getX() / 2) - (w / 2), (sp.getY() / 2) - (h / 2), w, h);
    }

    // Bit 8 of the mask means the index was omitted
    public static void nest$default(DisplayObjectContainer parent, DisplayObject dob, boolean valueIn, int index, int mask, Object marker) {
        // Then the passed index is ignored and -1 makes nest append.
        if ((mask & 8) != 0) {
            index = -1;
        }
        nest(parent, dob, valueIn, index);
    }

	public static final void nest(DisplayObjectContainer parent, DisplayObject dob, boolean valueIn, int index) {
		if (dob == null) return;
		if (parent == null) {
			DebugLog.logSevere("UiUtil.nest(), parent instanceof null");
			return;
		}
		// Already being in the requested state means nothing happens; attachment is judged by
		// having any parent, not this parent, so an object attached elsewhere is not moved.
		if (valueIn == (dob.parent != null)) return;
		if (valueIn) {
			if (index == -1) parent.addChild(dob);
			else parent.addChildAt(dob, index);
		}
		else parent.removeChild(dob);
	}

	public static final void nestWithoutIndex(DisplayObjectContainer parent, DisplayObject dob, boolean valueIn) {
		// Mask 8 makes the 0 index irrelevant, so the object is appended.
		nest$default(parent, dob, valueIn, 0, 8, null);
	}

	public static final DisplayObject cloneObject(DisplayObject dob) {
		// Only name, position, pivot and, for sprites, size are copied; scale, rotation, alpha,
		// visibility and colour transform are not. Unsupported types are logged and yield null.
		DisplayObject clone = null;
		// AnimatedTexture is tested before TextureSprite, so an object of both types is cloned as
		// an animation.
		if (dob instanceof AnimatedTexture) {
			AnimatedTexture animation = new AnimatedTexture(((AnimatedTexture) dob).getTextures());
			animation.name = dob.name;
			animation.setX(dob.getX());
			animation.setY(dob.getY());
			animation.setPivotX(dob.getPivotX());
			animation.setPivotY(dob.getPivotY());
			clone = animation;
		} else if (dob instanceof TextureSprite) {
			TextureSprite source = (TextureSprite) dob;
			TextureSprite sprite = new TextureSprite(source.getTexture(), false);
			sprite.name = dob.name;
			sprite.setX(dob.getX());
			sprite.setY(dob.getY());
			sprite.setSize(source.getWidth(), source.getHeight());
			sprite.setPivotX(dob.getPivotX());
			sprite.setPivotY(dob.getPivotY());
			clone = sprite;
		} else if (dob instanceof DisplayObjectContainer) {
			DisplayObjectContainer container = new DisplayObjectContainer();
			container.name = dob.name;
			container.setX(dob.getX());
			container.setY(dob.getY());
			container.setPivotX(dob.getPivotX());
			container.setPivotY(dob.getPivotY());
			// Children are cloned depth-first in their order; any child of an unsupported type
			// aborts the whole clone with NullPointerException.
			for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
				DisplayObject childClone = instance.cloneObject(child);
				if (childClone != null) {
					container.addChild(childClone);
				} else {
					throw new NullPointerException();
				}
			}
			clone = container;
		} else {
			DebugLog.logSevere("DisplayUtil.clone() unexpected dob type");
		}
		return clone;
	}

	public static final void setWidth2(DisplayObject dob, float value) {
		// Type order is UiControl, SizedObject, text field, sprite, image; the first match alone
		// gets the width.
		if (dob instanceof UiControl) {
			((UiControl) dob).setWidth(value);
			return;
		}
		boolean eSized = dob instanceof SizedObject;
		if (eSized) {
			((SizedObject) dob).setWidth(value);
			return;
		}
		if (dob instanceof StyledTextField) {
			((StyledTextField) dob).setWidth(value);
		} else if (dob instanceof TextureSprite) {
			((TextureSprite) dob).setWidth(value);
		} else {
			if (dob instanceof SizeableImage) {
				((SizeableImage) dob).setWidth(value);
			}
			if (eSized) {
				((SizedObject) dob).setWidth(value);
			}
		}
	}

	public static final void setPositionAndSize(DisplayObject dob, int x, int y, int width, int height) {
		// The int arguments widen to float for the setters.
		dob.setX(x);
		dob.setY(y);
		instance.setSize2(dob, width, height);
	}

	public static final void setSize2(DisplayObject dob, float width, float height) {
		if (dob == null) {
			return;
		}
		// Here TextureSprite is checked before SizedObject, unlike setWidth2 and setHeight2, and a
		// text field is sized only if it is also one of these types; an object that is both an
		// image and a SizedObject gets both setters.
		if (dob instanceof UiControl) {
			((UiControl) dob).setSize(width, height);
		} else if (dob instanceof TextureSprite) {
			((TextureSprite) dob).setSize(width, height);
		} else {
			if (dob instanceof SizeableImage) {
				((SizeableImage) dob).setSize(width, height);
			}
			if (dob instanceof SizedObject) {
				((SizedObject) dob).setSize(width, height);
			}
		}
	}

	public static final void setHeight2(DisplayObject dob, float value) {
		// Same type order and single-match rule as setWidth2.
		if (dob instanceof UiControl) {
			((UiControl) dob).setHeight(value);
			return;
		}
		boolean isSized = dob instanceof SizedObject;
		if (isSized) {
			((SizedObject) dob).setHeight(value);
			return;
		}
		if (dob instanceof StyledTextField) {
			((StyledTextField) dob).setHeight(value);
		} else if (dob instanceof TextureSprite) {
			((TextureSprite) dob).setHeight(value);
		} else {
			if (dob instanceof SizeableImage) {
				((SizeableImage) dob).setHeight(value);
			}
			if (isSized) {
				((SizedObject) dob).setHeight(value);
			}
		}
	}

	/**
	 * Gives the object a copy of the colour transform; a null object is skipped.
	 */
	public static final void applyColorTransform(DisplayObject dob, float[] ct) {
		if (dob == null) return;
		dob.setColorTransform(ct);
	}
}

/*
 * Displays a TextureRegion as a four-vertex quad with per-vertex positions and two colour arrays.
 * myLights takes the first four values of a colour transform and myCovers the last four, with four
 * floats per vertex. Width and height come from the region frame times scale, while the size
 * setters write explicit vertex positions and leave scale unchanged. updateColorTransform combines
 * this sprite's transform with its parent's and copies the result into all four vertices. doAdded
 * refuses a texture its manager has not registered.
 */
package app.render;

import java.util.ArrayList;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;

public class TextureSprite extends DisplayObjectContainer {
	public final static int BLEND_NORMAL = 0;
	public final static int BLEND_SCREEN = 1;
	public final static int FILTER_DEFAULT = -1;
	public final static int FILTER_NEAREST = 0;
	public final static int FILTER_BILINEAR = 1;
	public final static int FILTER_TRILINEAR = 2;
	/**
	 * 16 floats, four per vertex in vertex order; every value starts at 1.
	 */
	private float[] myLights;
	/**
	 * 16 floats laid out like myLights; every value starts at 0.
	 */
	private float[] myCovers;
	private TextureRegion texture;
	/**
	 * FILTER_DEFAULT means the base texture's setting is used; see getFiltering.
	 */
	private int filtering;
	private int blendMode;
	/**
	 * Null until the first setVertexPosition call, then 8 floats holding x,y for vertices 0 to 3.
	 */
	private float[] myVertices;
	private boolean keepAspectRatio;

	public TextureSprite(TextureRegion textureRegion) {
		this(textureRegion, false);
	}

	/**
	 * Unless skipHackSizeScale is set, the base texture's hack scale is applied to both axes. A
	 * null region is allowed only for BitmapSprite.
	 */
	public TextureSprite(TextureRegion textureRegion, boolean skipHackSizeScale) {
		texture = textureRegion;
		myLights = new float[]{
				1, 1, 1, 1,
				1, 1, 1, 1,
				1, 1, 1, 1,
				1, 1, 1, 1
		};
		myCovers = new float[]{
				0, 0, 0, 0,
				0, 0, 0, 0,
				0, 0, 0, 0,
				0, 0, 0, 0
		};

		filtering = FILTER_DEFAULT;
		if (!(this instanceof BitmapSprite) && textureRegion == null) throw new RuntimeException("texture is null, name=" + name + ", parent=" + (parent != null ?  (parent + "/" + parent.name) : null));
		blendMode = BLEND_NORMAL;

		myRenderable = true;

		if (texture != null && !skipHackSizeScale) {
			float hackScale = texture.getBaseTexture().getHackScale();
			setScaleX(hackScale);
			setScaleY(hackScale);
		}
	}

	public final int getBlendMode() {
		return blendMode;
	}

	public final void setBlendMode(int value) {
		this.blendMode = value;
	}

	/**
	 * Resolution order is the sprite's value, then the base texture's, then 0 (FILTER_NEAREST). A
	 * sprite at -1 with a texture at 2 gives 2; both at -1 gives 0.
	 */
	public final int getFiltering() {
		if (this.filtering == FILTER_DEFAULT) {

			if (texture == null) return 0;
			BaseTexture bt = texture.getBaseTexture();
			int filtering = bt.getFiltering();
			return filtering != FILTER_DEFAULT ? filtering : 0;
		}

		return this.filtering;
	}

	public final void setFiltering(int value) {
		this.filtering = value;
	}

	/**
	 * Frame width times scale, taken as an absolute value so a negative scale still gives a
	 * positive width; 0 while the frame is unknown.
	 */
	public float getWidth() {
		Rectangle frame = texture.getFrame();

		if (frame != null) return Math.abs(getScaleX() * frame.getWidth());

		return 0;
	}

	/**
	 * With keepAspectRatio the height follows the same ratio: width 100 set to 50 gives aspect
	 * 0.5, so a height of 80 becomes 40. Both current sizes come from frame and scale, not from
	 * the vertices.
	 */
	public void setWidth(float value) {
		float aspect = 1;
		if (keepAspectRatio && value != 0) {
			aspect = value / getWidth();
		}


		float width = value;
		float height = getHeight() * aspect;

		setVertexPosition(1, width, 0);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0, height);
	}

	public float getHeight() {
		Rectangle frame = texture.getFrame();

		if (frame != null) return Math.abs(getScaleY() * frame.getHeight());

		return 0;
	}

	/**
	 * Keeps the current width from frame and scale and writes all four corners.
	 */
	public void setHeight(float value) {
		float width = getWidth();
		float height = value;

		setVertexPosition(0, 0, 0);
		setVertexPosition(1, width, 0);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0, height);
	}

	/**
	 * Vertex index i fills slots 2i and 2i+1. setSize uses the corner order (0,0), (w,0), (w,h),
	 * (0,h).
	 */
	public final void setVertexPosition(int index, float x, float y) {
		if (myVertices == null) myVertices = new float[8];

		myVertices[index * 2 + 0] = x;
		myVertices[index * 2 + 1] = y;
	}

	/**
	 * Unpacks a 0xRRGGBB colour into 0..1 multipliers, ignoring any top byte. Alpha is set to 1
	 * and the covers are reset to 0, so 0xFF8000 gives 1, about 0.502 and 0.
	 */
	public void setVertexColor(int index, int color) {
		this.myLights[index * 4 + 0] = ((color >>> 16) & 255) / (float) 255;
		this.myLights[index * 4 + 1] =  ((color >> 8) & 255) / (float) 255;
		this.myLights[index * 4 + 2] =  (color & 255) / (float) 255;
		this.myLights[index * 4 + 3] = 1f;
		myCovers[index * 4 + 0] = 0f;
		myCovers[index * 4 + 1] = 0f;
		myCovers[index * 4 + 2] = 0f;
		myCovers[index * 4 + 3] = 0f;
	}


	/**
	 * colorTransform needs at least 8 entries: the first four go to lights and the next four to
	 * covers.
	 */
	public final void setVertexColorTransform(int index, float[] colorTransform) {
		myLights[index * 4 + 0] = colorTransform[0];
		myLights[index * 4 + 1] = colorTransform[1];
		myLights[index * 4 + 2] = colorTransform[2];
		myLights[index * 4 + 3] = colorTransform[3];
		myCovers[index * 4 + 0] = colorTransform[4];
		myCovers[index * 4 + 1] = colorTransform[5];
		myCovers[index * 4 + 2] = colorTransform[6];
		myCovers[index * 4 + 3] = colorTransform[7];
	}

	public final void setSize(float w, float h) {
		float x1 = w;
		float y1 = h;

		setVertexPosition(0, 0, 0);
		setVertexPosition(1, x1, 0);
		setVertexPosition(2, x1, y1);
		setVertexPosition(3, 0, y1);
	}

	public final TextureRegion getTexture() {
		return texture;
	}

	/**
	 * An explicit hit rect is handled by the superclass. Otherwise the point is tested against the
	 * frame size in unscaled local coordinates with the edges excluded, so x equal to 0 or to the
	 * width misses.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		if (getHitRect() != null) return super.hitTest(x, y);

		float w = getWidth();
		float h = getHeight();
		if (texture != null) {
			Rectangle frame = texture.getFrame();
			if (frame != null) {
				w = frame.getWidth();
				h = frame.getHeight();
			}
		}

		return x > 0 && x < w + 0 && y > 0 && y < h + 0;
	}

	@Override
	public boolean wantHitTest() {
		return true;
	}

	/**
	 * With no parent transform, this sprite's transform is used and the composite cleared. With no
	 * own transform, the parent's is used. With both, they are multiplied into a reused composite
	 * array that starts as identity. With neither, the vertex colours stay as they were.
	 */
	@Override
	public void updateColorTransform() {
		float[] parentColorTransform = parent != null ? parent.getCompositeColorTransform() : null;
		float[] compositeColorTransform;
		if (parentColorTransform == null) {
			compositeColorTransform = myColorTransform;
			setCompositeColorTransform(null);
		} else if(myColorTransform == null) {
			compositeColorTransform = parentColorTransform;
			setCompositeColorTransform(null);
		} else {
			if (getCompositeColorTransform() == null) {
				setCompositeColorTransform(ColorMath.instance.createIdentity());
			}
			compositeColorTransform = ColorMath.multiply(myColorTransform, parentColorTransform, getCompositeColorTransform());
		}

		myColorTransformInvalid = false;

		if (compositeColorTransform == null) return;

		setVertexColorTransform(0, compositeColorTransform);
		setVertexColorTransform(1, compositeColorTransform);
		setVertexColorTransform(2, compositeColorTransform);
		setVertexColorTransform(3, compositeColorTransform);
	}

	public final float[] debugGetLights() {
		return myLights;
	}

	public final float[] debugGetCovers() {
		return myCovers;
	}

	public final static Companion Companion = new Companion();

	public static final class Companion {
		private Companion() {
		}
	}

	public final float[] getMyVertices() {
		return myVertices;
	}

	public final void setMyVertices(float[] myVertices) {
		this.myVertices = myVertices;
	}

	public final float[] getMyLights() {
		return myLights;
	}

	public final void setMyLights(float[] myLights) {
		this.myLights = myLights;
	}

	public final float[] getMyCovers() {
		return myCovers;
	}

	public final void setMyCovers(float[] myCovers) {
		this.myCovers = myCovers;
	}

	public final void setTexture(TextureRegion texture) {
		this.texture = texture;
	}

	public final boolean getKeepAspectRatio() {
		return keepAspectRatio;
	}

	public final void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	/**
	 * Fails fast if the base texture is not registered with its manager, putting the path and hash
	 * of every registered texture into the exception message.
	 */
	@Override
	protected void doAdded() {
		if (texture != null) {

			if (!texture.getBaseTexture().getTextureManager().isRegistered(texture.getBaseTexture())) {
				ArrayList<BaseTexture> textures = texture.getBaseTexture().getTextureManager().getAllTextures();
				int t = textures.size();
				String textureLog = "";

				for(int i = 0; i < t; ++i) {
					BaseTexture value = textures.get(i);
					String path = value.getPath();
					textureLog = textureLog + "texture, path=" + path + ", hash=" + value.hashCode() + "\n";
				}


				String texturePath = texture.getBaseTexture().getPath();
				boolean disposed = texture.getBaseTexture().isDisposed();
				int baseTextureHash = texture.getBaseTexture().hashCode();
				String message = "texture is not registered, texture.path=" + texturePath + ", disposed=" + disposed + ", baseTexture=" + baseTextureHash + "\ntextures...\n" + textureLog;
				throw new RuntimeException(message);
			}
		}

		super.doAdded();
	}
}

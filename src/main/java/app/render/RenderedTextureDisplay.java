/*
 * Draws a private child container into an offscreen framebuffer texture and exposes a sprite that
 * shows that texture. The constructor sizes both the texture and a vertically flipped sprite to
 * the renderer's width and height. drawToTexture binds the framebuffer, attaches and clears the
 * texture, renders the container and then rebinds framebuffer 0. Content must go into
 * getContainer(), because addChild on this display throws. Removal from the stage disposes the
 * texture and the display unless disposeOnRemove is cleared first.
 */
package app.render;

import android.opengl.GLES20;

import app.core.DebugLog;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;

public class RenderedTextureDisplay extends DisplayObjectContainer {
	
	private final FramebufferTexture texture;
	private final TextureSprite sprite;
	private final DisplayObjectContainer container;
	
	public boolean disposeOnRemove = true;
	
	public RenderedTextureDisplay(FrameRenderer context) {
		
		TextureManager textureManager = context.getTextureManager();
		texture = new FramebufferTexture(textureManager, context.getWidth(), context.getHeight());
		
		TextureRegion textureRegion = new TextureRegion(texture, new Rectangle(0, 0, context.getWidth(), context.getHeight()));
		sprite = new TextureSprite(textureRegion);
		// Framebuffer rows are stored bottom-up, so scaleY -1 plus a shift by the height maps
		// local y to height - y; with height 600, y 0 lands at 600.
		sprite.setScaleY(-1);
		sprite.setY(context.getHeight());
		
		container = new DisplayObjectContainer();
		
		// Calls the superclass directly because this class's own addChild always throws.
		super.addChild(container);
	}
	
	public void drawToTexture(FrameRenderer context) {
		
		// The texture is attached as colour attachment 0 on every call, with nearest filtering,
		// and then unbound so it is not left bound for later drawing.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texture.framebuffer);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getGlTextureName());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getGlTextureName(), 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		// Clears to alpha 0, so pixels the container leaves untouched stay transparent when the
		// sprite is shown.
		GLES20.glClearColor(1f, 1f, 1f, 0);
    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    	
    	// A framebuffer that is not complete is only logged; rendering still goes ahead.
    	int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    	
    	if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
    		
            DebugLog.logSevere("RenderTextre.draw(), status=" + status);
    	}
    	
    	// The viewport matches the texture size, which was taken from the same renderer
    	// dimensions.
    	GLES20.glViewport(0, 0, context.getWidth(), context.getHeight());
    	context.beginRender();

		context.renderContainer(container);
		
		context.endRender();
	
		// Rebinds framebuffer 0 so that later drawing no longer goes into the texture.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	@Override
	public void addChild(DisplayObject child) {
		
		throw new IllegalStateException("Not allowed to add children to RenderedTextureDisplay");
	}
	
	public TextureSprite getSprite() {
		
		return sprite;
	}
	
	/**
	 * The isDisposed check stops a second stage removal from disposing the texture and the display
	 * again.
	 */
	@Override
	protected void doStageRemoved() {
		
		super.doStageRemoved();
		
		if (disposeOnRemove && !isDisposed()) {

			container.removeChildren();
			texture.dispose();
			dispose();
		}
	}
	
	public DisplayObjectContainer getContainer() {
		
		return container;
	}
	
	public BaseTexture getTexture() {
		
		return texture;
	}
	
}

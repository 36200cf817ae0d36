/*
 * Texture sized to a render target and registered with its manager on construction; framebuffer
 * starts at -1.
 */
package app.render;

public class FramebufferTexture extends BaseTexture {
	
	public int framebuffer = -1;
	
	public FramebufferTexture(TextureManager textureManager, int width, int height) {
		
		super(textureManager);
		
		setWidth(width);
		setHeight(height);
		textureManager.registerTexture2(this);
		setMyIsRegistered(true);
	}
}

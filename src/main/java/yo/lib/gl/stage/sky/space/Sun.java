/*
 * Builds the sun as two centred sprites from the atlas: a body using the "moon_back" region at
 * half scale, and a crown drawn over it. SunBox positions, scales and tints both through the
 * getters.
 */
package yo.lib.gl.stage.sky.space;

import app.render.TextureSprite;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.display.DisplayObjectContainer;

public class Sun extends DisplayObjectContainer {

	private TextureSprite myBody;
	private TextureSprite myCrown;

	public Sun(TextureAtlas atlas) {
		
		this.name = "Sun";
		
		{
			this.myBody = new TextureSprite(atlas.getRegion("moon_back"));
			this.myBody.setPivotX(this.myBody.getWidth() / 2);
			this.myBody.setPivotY(this.myBody.getHeight() / 2);
			this.myBody.setScaleX(0.5f);
			this.myBody.setScaleY(0.5f);
			this.addChild(this.myBody);
		}

		{
			this.myCrown = new TextureSprite(atlas.getRegion("crown"));
			this.myCrown.setPivotX(this.myCrown.getWidth() / 2);
			this.myCrown.setPivotY(this.myCrown.getHeight() / 2);
			this.addChild(this.myCrown);
		}
	}
	
	public TextureSprite getBody() {
		return this.myBody;
	}

	public TextureSprite getCrown() {
		return this.myCrown;
	}

}

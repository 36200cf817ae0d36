/*
 * Wraps one lightning texture sprite in a display container so it can be positioned and scaled as
 * one object.
 */
package yo.lib.gl.stage.sky.lightening;

import app.render.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;

public class Lightening extends DisplayObjectContainer {
    private TextureSprite myBody;

    public Lightening(TextureSprite body) {
        myBody = body;
        addChild(myBody);
    }

    public TextureSprite getBody() {
        return myBody;
    }
}

/*
 * Bitmap sprite of a given size carrying a car light's per-tick speed and direction.
 */
package app.stage.buildings;

import app.render.BitmapSprite;

public class LightSprite extends BitmapSprite {
   public float speed;
   public boolean movingRight;

   public LightSprite(float w, float h) {
      this.setSize(w, h);
   }
}

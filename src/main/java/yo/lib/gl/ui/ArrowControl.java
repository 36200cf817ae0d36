/*
 * Square control that holds a texture sprite centered in it and rotates the sprite about its
 * center to point in a given direction.
 */
package yo.lib.gl.ui;

import app.render.TextureSprite;

import rs.lib.gl.control.UiControl;

public class ArrowControl extends UiControl {
   private TextureSprite myImage;

   public ArrowControl(TextureSprite image) {
      this.myImage = image;
      float w = Math.max(image.getWidth(), image.getHeight());
      this.setSize(w, w);
      // The pivot is divided by the scale because it is in unscaled texture units; a width of 40
      // at scale 2 gives a pivot of 10.
      image.setPivotX((float)Math.floor(image.getWidth() / 2.0F / image.getScaleX()));
      image.setPivotY((float)Math.floor(image.getHeight() / 2.0F / image.getScaleY()));
      image.setX((float)Math.floor(w / 2.0F));
      image.setY((float)Math.floor(w / 2.0F));
      this.addChild(image);
   }

   public TextureSprite getImage() {
      return this.myImage;
   }

   public void setDirection(float value) {
      // Adds half a turn in radians, so direction 0 shows the image rotated by 180 degrees.
      float rotation = (float)(value + Math.PI);
      this.myImage.setRotation(rotation);
   }
}

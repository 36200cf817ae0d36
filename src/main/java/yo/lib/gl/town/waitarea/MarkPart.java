/*
 * Landscape part that draws a flat colored rectangle named "pin", sized from its vector width and
 * height times the landscape's vector scale.
 */
package yo.lib.gl.town.waitarea;

import app.render.BitmapSprite;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;

public final class MarkPart extends LandscapePart {
   private float vectorWidth;
   private float vectorHeight;
   private int color;

   /**
    * Defaults give a 20 by 8 rectangle before scaling; the setters only store values, so they
    * affect the next sprite doCreateDob builds, not one already made.
    */
   public MarkPart(String path) {
      super(path);
      this.vectorWidth = 20.0F;
      this.vectorHeight = 8.0F;
      this.color = 3313633;
   }

   @Override
   protected DisplayObject doCreateDob() {
      float scale = this.getVectorScale();
      BitmapSprite sprite = new BitmapSprite();
      sprite.name = "pin";
      sprite.setColor(this.color);
      sprite.setSize(this.vectorWidth * scale, this.vectorHeight * scale);
      // The pivot is at the left edge and bottom, so the rectangle's bottom-left corner sits on
      // the part's position and it extends up and to the right from there.
      sprite.setPivotX(0.0F);
      sprite.setPivotY(sprite.getHeight());
      return sprite;
   }

   public final int getColor() {
      return this.color;
   }

   public final float getVectorHeight() {
      return this.vectorHeight;
   }

   public final float getVectorWidth() {
      return this.vectorWidth;
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final void setVectorHeight(float vectorHeight) {
      this.vectorHeight = vectorHeight;
   }

   public final void setVectorWidth(float vectorWidth) {
      this.vectorWidth = vectorWidth;
   }
}

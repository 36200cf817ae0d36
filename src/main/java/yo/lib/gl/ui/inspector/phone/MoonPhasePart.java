/*
 * Shows the moon phase as a percentage next to an arrow whose angle tells whether the moon is
 * growing or shrinking. doAttach builds a named container holding the host-made text field and the
 * arrow, only once. update fills the text, turns the arrow, invalidates the layout and then
 * reapplies the colors.
 */
package yo.lib.gl.ui.inspector.phone;

import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.gl.ui.ArrowControl;

public class MoonPhasePart extends PhoneInspectorPart {
   /**
    * These arrow angles are in degrees; update converts the chosen one to radians.
    */
   public static float ANGLE_GROWING = -155.0F;
   public static float ANGLE_SHRINKING = -25.0F;
   private ArrowControl myArrow;
   private LayoutContainer myContainer;
   private StyledTextField myTxt;

   /**
    * Color and alpha are set on the container rather than on each child.
    */
   private void updateColor() {
      this.myContainer.setColor(this.myHost.getTextColor());
      this.myContainer.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if (this.myContainer == null) {
         LinearCellLayout lay = new LinearCellLayout();
         lay.setAlignment(2);
         this.myContainer = new LayoutContainer(lay);
         ((DisplayObject)this.myContainer).name = "moonPhase";
         this.myTxt = this.myHost.createSimpleTextField("[moonPhase]");
         this.myContainer.addChild(this.myTxt);
         TextureSprite tt = Engine.getInstance().uiAtlas.createSprite("arrow1");
         tt.setFiltering(1);
         this.myArrow = new ArrowControl(tt);
         this.myContainer.addChild(this.myArrow);
      }

   }

   @Override
   public void doDetach() {
   }

   @Override
   public DisplayObject getView() {
      return this.myContainer;
   }

   @Override
   public void onSchemeChange() {
      this.updateColor();
   }

   @Override
   public void update() {
      String prefix = LocaleManager.getString("Moon Phase");
      // The phase fraction is scaled and rounded to a whole percent, e.g. 0.437 gives 44 and text
      // such as "Moon Phase 44%".
      String infix = Math.round(this.myHost.getMomentModel().astro.sunMoonState.moonPhase * 100.0D) + "%";
      String text = prefix + " " + infix;
      this.myTxt.setText(text);
      ArrowControl arrow = this.myArrow;
      double angle;
      if (this.myHost.getMomentModel().day.isMoonGrowing()) {
         angle = ANGLE_GROWING;
      } else {
         angle = ANGLE_SHRINKING;
      }

      // Growing gives -155 degrees, about -2.705 radians; shrinking gives -25 degrees, about
      // -0.436 radians.
      arrow.setDirection((float)(angle * Math.PI / 180.0));
      this.myContainer.invalidate();
      this.updateColor();
   }
}

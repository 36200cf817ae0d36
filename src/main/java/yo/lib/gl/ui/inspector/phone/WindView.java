/*
 * Lays out a wind readout with speed on the left, then an arrow, state text on the top line and
 * units text below it, all pushed to the right edge of the view. WindPart writes the public
 * fields' text and visibility and then invalidates the view. doLayout measures only the visible
 * pieces, so hidden parts take no space, and it fixes the height at 24 DPI units.
 */
package yo.lib.gl.ui.inspector.phone;

import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;

import rs.lib.gl.control.UiControl;

import yo.lib.gl.ui.ArrowControl;

public class WindView extends UiControl {
   /**
    * Public so that WindPart can set the direction, visibility and colour directly.
    */
   public ArrowControl arrow;
   private PhoneInspector myHost;
   public StyledTextField speedTxt;
   public StyledTextField stateTxt;
   public StyledTextField unitsTxt;

   public WindView(PhoneInspector host) {
      this.myHost = host;
      StyledTextField speedField = new StyledTextField(host.windFontStyle);
      this.speedTxt = speedField;
      this.addChild(speedField);
      StyledTextField stateField = new StyledTextField(host.smallFontStyle);
      stateField.alignment = 0;
      this.stateTxt = stateField;
      this.addChild(stateField);
      StyledTextField unitsField = new StyledTextField(host.smallFontStyle);
      unitsField.alignment = 0;
      this.unitsTxt = unitsField;
      this.addChild(unitsField);
      TextureSprite arrowSprite = Engine.getInstance().uiAtlas.createSprite("arrow1");
      arrowSprite.setFiltering(1);
      ArrowControl arrowControl = new ArrowControl(arrowSprite);
      this.arrow = arrowControl;
      // Holds this starting direction until WindPart's first update sets the real one.
      arrowControl.setDirection(0.5235988F);
      this.addChild(this.arrow);
   }

   @Override
   protected void doLayout() {
      // Every gap and offset below is multiplied by this DPI scale.
      float scale = this.getStage().getUiManager().getDpiScale();
      float unitsWidth = 0.0F;
      float speedWidth;
      if(this.speedTxt.isVisible()) {
         speedWidth = this.speedTxt.getWidth();
      } else {
         speedWidth = 0.0F;
      }

      float stateWidth;
      if(this.stateTxt.isVisible()) {
         // The state block is at least 24 units wide and grows by the arrow width plus 3 units
         // when the arrow is shown.
         float stateBlockWidth = Math.max(this.stateTxt.getWidth(), 24.0F * scale);
         if(this.arrow.isVisible()) {
            stateBlockWidth += 3.0F * scale + this.arrow.getWidth();
         }

         stateWidth = stateBlockWidth;
      } else {
         stateWidth = 0.0F;
      }

      if(this.unitsTxt.isVisible()) {
         unitsWidth = this.unitsTxt.getWidth();
      }

      // Content is right-aligned within the view
      float x = this.getWidth() - (speedWidth + 3.0F * scale + Math.max(stateWidth, unitsWidth));
      StyledTextField speed = this.speedTxt;
      if(speed.isVisible()) {
         speed.setX((float)Math.floor(x));
         speed.setY((float)Math.floor(scale));
         // Positions are floored to whole pixels, and each step moves x past the piece just
         // placed.
         x += speed.getWidth() + 2.0F * scale;
      }

      if(this.arrow.isVisible()) {
         ArrowControl arrowControl = this.arrow;
         float arrowX = x + scale;
         arrowControl.setX((float)Math.floor(arrowX));
         // The arrow takes one unit of padding on each side, so x moves past it by its width plus
         // 2 units, measured from the padded start.
         x = arrowX + (this.arrow.getWidth() + scale + scale);
         arrowControl.setY((float)Math.floor(scale));
      }

      float unitsY = scale;
      StyledTextField state = this.stateTxt;
      if(state.isVisible()) {
         state.setX((float)Math.floor(x));
         state.setY((float)Math.floor(scale));
         // Units sit under the state text when state is visible; otherwise they stay on the top
         // line.
         unitsY = scale + state.getHeight();
      }

      if(this.speedTxt.isVisible()) {
         // When speed is visible, units start just after the speed column, not after the arrow.
         x = this.speedTxt.getX() + this.speedTxt.getWidth() + 3.0F * scale;
      }

      StyledTextField units = this.unitsTxt;
      if(units.isVisible()) {
         units.setX((float)Math.floor(x));
         units.setY((float)Math.floor(unitsY));
         units.getHeight();
      }

      // The height is 24 scaled units whatever the content.
      this.setHeight(24.0F * scale);
   }
}

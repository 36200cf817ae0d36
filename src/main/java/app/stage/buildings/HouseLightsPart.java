/*
 * Tints a house for its 1500 parallax distance on attach and on full or light stage changes: the
 * body and an optional snow layer get distance transforms, and the lights_mc layer is shown only
 * when it is dark for humans, then tinted with the light transform for distance 200.
 */
package app.stage.buildings;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class HouseLightsPart extends LandscapePart {
   public HouseLightsPart(String name) {
      super(name);
      this.setParallaxDistance(1500.0F);
   }

   private void update() {
      boolean isDark = this.stageModel.light.isDarkForHuman();
      DisplayObject lights = this.getContentContainer().getChildByName("lights_mc");
      this.setDistanceColorTransform(this.getContentContainer().getChildByName("body_mc"), 1500.0F);
      DisplayObject snow = this.getContentContainer().getChildByName("snow_mc");
      if (snow != null) {
         this.setDistanceColorTransform(snow, 1500.0F, "snow");
      }

      lights.setVisible(isDark);
      if (isDark) {
         this.setDistanceColorTransform(lights, 200.0F, "light");
      }
   }

   protected void doAttach() {
      this.update();
   }

   protected void doStageModelChange(YoStageModelDelta delta) {
      if (delta.all || delta.light) {
         this.update();
      }

   }

   protected void doDetach() {
   }
}

/*
 * Shows one airplane actor built from the grandparent PlanesPart's sprite tree by symbolId and
 * lights it for the current stage light. A stage ticker listener added on attach ticks the actor
 * and any current movement script and blinks the top light, and a flip listener recolours the wing
 * light. startMovement swaps in a movement script, which doPlay keeps in step with play state and
 * doDetach cancels.
 */
package app.airport;

import app.core.DebugLog;
import app.render.DisplayUtil;
import app.render.TextureSprite;
import app.render.ThreadStage;

import app.core.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PlanePart extends LandscapePart {
   private String symbolId;
   private Actor dob;
   /**
    * Current movement script; only one is kept at a time.
    */
   private Script movement;
   private Listener flipListener = (Listener<Event>) event -> this.updateLight();
   private Listener tickListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         long tick = stageModel.ticker.time;
         if (!DebugLog.isWebBuild) {
             // The top light blinks for the first 50 ms of every second.
             DisplayObject light = ((DisplayObjectContainer) dob.content).getChildByName("topLight_mc");
            // E.g. with uiScale 2 the light stays on for 100 ms of every 2 s.
            light.setVisible((double) System.currentTimeMillis() / DebugLog.uiScale % 1000.0D < 50.0D);
         }

         dob.tick(tick);
          if (movement != null) {
             movement.tick(tick);
          }

      }
   };

   public PlanePart(String symbolId) {
      this.symbolId = symbolId;
   }

   private void updateLight() {
      Actor dob = this.dob;
      // Nothing to light until doAttachDob has built the actor.
      if (dob == null) {
         return;
      }

      DisplayObjectContainer content = (DisplayObjectContainer)dob.content;
      DisplayObject body = content.getChildByName("body_mc");
      DisplayObject top = content.getChildByName("topLight_mc");
      DisplayObject tail = content.getChildByName("tailSpot_mc");
      DisplayObject cabin = content.getChildByName("cabinLight_mc");
      DisplayObject wing = content.getChildByName("closeWingLight_mc");
      boolean isDark = this.stageModel.light.isDarkForHuman();
      this.setDistanceColorTransform(body, 200.0F);
      float[] stageCt = ThreadStage.Companion.getInstance().requestColorTransform();
      // Light transform for distance 200, shared by the top and wing lights.
      this.stageModel.findColorTransform(stageCt, 200.0F, "light");
      if (top != null) {
         top.setVisible(isDark);
         if (isDark) {
            DisplayUtil.applyColorTransform(top, stageCt);
         }
      }

      if (tail != null) {
         tail.setVisible(isDark);
         DisplayObjectContainer saturateSlot = (DisplayObjectContainer)tail;
         DisplayObject light = saturateSlot.getChildByName("light_mc");
         DisplayObject mask = saturateSlot.getChildByName("mask_mc");
         // The tail spot follows darkness, but its inner light and mask stay hidden.
         light.setVisible(false);
         mask.setVisible(false);
      }

      if (cabin != null) {
         cabin.setVisible(isDark);
         if (isDark) {
            this.setDistanceColorTransform(cabin, 200.0F, "light");
         }
      }

      wing.setVisible(isDark);
      // Green wing light when not flipped, red when flipped.
      int col = !this.getDob().isFlipX() ? '\uff00' : 16711680;
      float[] lightCt = ThreadStage.Companion.getInstance().requestColorTransform();
      ColorMath.setAddColorOpaque(lightCt, col);
      // The wing colour is added opaque and then multiplied by the stage light transform, so it
      // dims with the stage light.
      ColorMath.multiplyInPlace(lightCt, stageCt);
      DisplayUtil.applyColorTransform(wing, lightCt);
   }

   protected void doAttach() {
      this.stageModel.ticker.onTick.addListener(this.tickListener);
   }

   protected void doAttachDob() {
      PlanesPart part = (PlanesPart) this.parent.parent;
      SpriteTree spriteTree = part.getSpriteTree();
      if (spriteTree == null) {
         // The sprite tree must be loaded before the dob is attached.
         throw new RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet");
      } else {
         DisplayObject dob = spriteTree.createDobForKey(this.symbolId);
         if (dob == null) {
            DebugLog.logSevere("PlanePart.doAttachDob() failed to create dob, symbolId=" + this.symbolId);
            // On failure the actor stays null, which updateLight returns early on.
            return;
         }

         this.dob = new Actor(dob);
         // Lets code holding the actor reach this part.
         this.dob.data = this;
         DisplayObject mc = ((DisplayObjectContainer)dob).getChildByName("topLight_mc");
         // Inverts the top light's authored visibility once at creation; outside web builds the
         // tick listener then drives it.
         mc.setVisible(!mc.isVisible());
         TextureSprite body = (TextureSprite)((DisplayObjectContainer)dob).getChildByName("body_mc");
         this.dob.setWidth(body.getWidth());
         part.getContentContainer().addChild(this.dob);
         this.dob.onFlipX.addListener(this.flipListener);
         // Applies lighting at once rather than waiting for a stage model change.
         this.updateLight();
      }
   }

   protected void doDetach() {
      this.stageModel.ticker.onTick.removeListener(this.tickListener);
      Script movement = this.movement;
      if (movement != null) {
         // The script is cancelled and forgotten, so doPlay no longer reaches it.
         movement.cancel();
         this.movement = null;
      }

   }

   protected void doDetachDob() {
      DisplayObject o = super.dob;
      o.parent.removeChild(o);
   }

   protected void doPlay(boolean play) {
      Script movement = this.movement;
      if (movement != null) {
         movement.setPlay(play);
      }

   }

   protected void doStageModelChange(YoStageModelDelta delta) {
      if (delta.all || delta.light) {
         this.updateLight();
      }

   }

   public PlanesPart getHost() {
      return (PlanesPart) this.parent.parent;
   }

   public boolean isBoing() {
      // True only for the symbol id "Boing1".
      return CoreUtils.areEqual(this.symbolId, "Boing1");
   }

   public void startMovement(Script movement) {
      // Any running script is cancelled first so two never drive the actor; the new one takes the
      // part's play state before it starts.
      Script oldMovement = this.movement;
      if (oldMovement != null) {
         oldMovement.cancel();
      }

      this.movement = movement;
      movement.setPlay(this.isPlay());
      movement.start();
   }

   public Actor getDob() {
      return this.dob;
   }
}

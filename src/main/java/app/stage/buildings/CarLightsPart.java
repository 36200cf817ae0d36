/*
 * Animates small car lights driving along the "ramp_mc" piece of landscape. doAttach places a
 * container directly above the ramp in its parent's draw order, copying its position and scale,
 * and fills it with lights; a timer then steps each light by its speed and wraps it between minX
 * and maxX. Each light change clears and rebuilds the lights: night chooses direction colours plus
 * one extra light, day chooses faint palette colours.
 */
package app.stage.buildings;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

import app.core.DebugLog;
import app.core.color.ColorUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class CarLightsPart extends LandscapePart {
   private static final int[] colors = new int[]{0x10670E, 0x2B268B, 0x2B268B, 0, 0, 0x8762A3, 0xAA2610, 0xAA2610, 0xAA2610, 0xCB390C, 0x8D5E0D};
   /**
    * Timer ticks per second; the delay is 1000/25 = 40 ms at uiScale 1.
    */
   private static float period = 25.0F;
   private static float minX = 10.0F;
   private static float maxX = 510.0F;
   private DisplayObjectContainer lightsContainer;
   private ArrayList<LightSprite> lights;
   // Moves every light along the ramp and wraps it around at both ends.
   private Listener tickListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         float scale = getVectorScale();
         for (int i = 0; i < lights.size(); i++) {
             LightSprite light = lights.get(i);
            // Speed is a per-tick step; e.g. 0.4 at scale 1 with 40 ms ticks moves 10 units per
            // second.
            light.setX(light.getX() + light.speed / DebugLog.uiScale);
            // A light passing one end reappears at the other; e.g. at scale 1 a light at 510.3
            // jumps to 10.
            if (light.getX() > getMaxX() * scale) {
                light.setX(minX * scale);
            } else if (light.getX() < minX * scale) {
                light.setX(getMaxX() * scale);
            }
         }
      }
   };
   private Timer timer;

   public CarLightsPart() {
      super("ramp_mc");
      this.timer = new Timer((long)(1000.0F / period * DebugLog.uiScale));
      this.setParallaxDistance(1500.0F);
   }

   private void removeLights() {
      for(int i = 0; i < this.lights.size(); ++i) {
         LightSprite light = (LightSprite)this.lights.get(i);
         light.parent.removeChild(light);
      }

      this.lights = new ArrayList();
   }

   private void updateTimer() {
      this.timer.setRunning(this.isPlay());
   }

   private void update() {
      this.updateLight();
   }

   private void updateLight() {
      this.setDistanceColorTransform(this.dob, 1500.0F);
      float[] ct = this.lightsContainer.requestColorTransform();
      this.stageModel.findColorTransform(ct, 500.0F, "light");
      // The container gets the light transform for distance 500, while the ramp itself takes the
      // distance transform for 1500.
      this.lightsContainer.applyColorTransform();
      boolean isNight = this.stageModel.light.isDarkForHuman();
      this.removeLights();
      // isNight is passed as the police flag, so at night every light uses the direction colours.
      this.createLights(isNight);
   }

   protected void doAttach() {
      DisplayObjectContainer parent = this.dob.parent;
      DisplayObjectContainer c = new DisplayObjectContainer();
      c.name = "carLights_" + ((DisplayObject)this.dob).name;
      // Index + 1 puts the lights right above the ramp.
      parent.addChildAt(c, parent.getChildren().indexOf(this.dob) + 1);
      c.setX(this.dob.getX());
      c.setY(this.dob.getY());
      c.setScaleX(this.dob.getScaleX());
      c.setScaleY(this.dob.getScaleY());
      this.lightsContainer = c;
      this.lights = new ArrayList();
      this.update();
      this.timer.getTickEvent().addListener(this.tickListener);
      this.updateTimer();
   }

   protected void doDetach() {
      this.timer.stop();
      this.removeLights();
      DisplayObject o = this.lightsContainer;
      o.parent.removeChild(o);
      this.timer.getTickEvent().removeListener(this.tickListener);
   }

   protected void doPlay(boolean play) {
      this.updateTimer();
   }

   protected void doStageModelChange(YoStageModelDelta delta) {
      // Full and weather changes go through update, light-only changes straight to updateLight;
      // both paths rebuild the lights.
      if (!delta.all && !delta.weather) {
         if (delta.light) {
            this.updateLight();
         }
      } else {
         this.update();
      }
   }

   static float getMaxX() {
      return maxX;
   }

   private LightSprite addLight(String name, boolean police) {
      LightSprite mc = new LightSprite(this.getVectorScale() * 2.0F, this.getVectorScale() * 2.0F);
      this.lightsContainer.addChild(mc);
      mc.movingRight = Math.random() < 0.5;
      // Base step of 0.2 to 0.6 per tick, with a one-in-ten chance of 1.0, then scaled and signed
      // by direction.
      float speed = (float)(0.20000000298023224 + Math.random() * 0.4000000059604645);
      if (Math.random() < 0.10000000149011612) {
         speed = 1.0F;
      }

      speed *= this.getVectorScale();
      mc.speed = !mc.movingRight ? -speed : speed;
      this.lights.add(mc);
      int color;
      if (police) {
         // Police colours follow direction; otherwise a palette colour is picked and given alpha
         // 0.2.
         color = mc.movingRight ? 16777215 : 16711680;
      } else {
         color = RandomUtils.pickFromIntArray(colors);
         color = ColorUtils.withAlpha(color, 0.2F);
      }

      mc.setColor(color);
      return mc;
   }

   private void createLights(boolean police) {
      float scale = this.getVectorScale();
      this.removeLights();
      // Twenty lights, plus one more when police is set.
      int n = 20;

      for(int i = 0; i < n; ++i) {
         DisplayObject mc = this.addLight("light_" + (i + 1) + "_mc", police);
         // Random x between minX and maxX, scaled, on the container's baseline.
         mc.setX(RandomUtils.randomLerp(minX, maxX) * scale);
         mc.setY(0.0F);
      }

      if (police) {
         DisplayObject mc = this.addLight("police_mc", police);
         mc.setX(RandomUtils.randomLerp(minX, maxX) * scale);
         mc.setY(0.0F);
      }

   }
}

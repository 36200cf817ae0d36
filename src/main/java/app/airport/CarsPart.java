/*
 * Keeps cars crossing the land: attaching spawns one or two RunawayCarPart cars at random x
 * positions and arms a timer, and each timer tick spawns one more car at a land edge and re-arms
 * the timer with a fresh 10 to 20 second delay. Pausing stops the timer and resuming re-arms it
 * with a new delay. Detaching stops the timer and removes every car.
 */
package app.airport;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class CarsPart extends LandscapePart {
   private Listener saturateListener = (Listener<Event>) event -> {
      if (!this.isAttached) {
         // The timer listener only spawns cars while the part is attached.
         throw new RuntimeException("CarsPart is not attached");
      } else {
         this.spawnCar();
         this.scheduleSpawn();
      }
   };
   private Timer timer = new Timer(1000L, 1);

   public CarsPart(String name, String id) {
      super(name, id);
   }

   private RunawayCarPart spawnRandomCar() {
      float vectorScale = this.getVectorScale();
      RunawayCarPart car = new RunawayCarPart();
      this.add(car);
      Actor dob = car.getCarDob();
      if (dob == null) {
         // Without a car dob the part is removed again and null is returned.
         this.remove(car);
         return null;
      }

      dob.vx = this.randomSpeed() * vectorScale;
      // The x range runs from half a car width left of the land to about half a width past its
      // right edge; e.g. land 500 and car 40 give -20 up to 519.
      double rwa = (- dob.getWidth()) / 2F;
      dob.setWorldX((float)(rwa + Math.floor(Math.random() * (this.getView().land.getWidth() + dob.getWidth()))));
      dob.setWorldY(5.0F * vectorScale);
      if (Math.random() < 0.5) {
         dob.vx = - dob.vx;
         dob.setFlipX(true);
      }

      car.startMovement();
      return car;
   }

   private float randomSpeed() {
      // Speed between 20 and 70 units per second before vectorScale is applied.
      return (float)(20.0 + Math.random() * 50.0);
   }

   private void scheduleSpawn() {
      long timeoutMs = (long)RandomUtils.randomLerp(10000.0F, 20000.0F);
      this.timer.setDelay(timeoutMs);
      this.timer.reset();
      this.timer.start();
   }

   private void saturate() {
      // One or two cars.
      int n = (int)(1.0 + Math.floor(Math.random() * 2.0));

      for(int i = 0; i < n; ++i) {
         this.spawnRandomCar();
      }

   }

   private void update() {
      this.updateLight();
   }

   private void updateLight() {
   }

   protected void doAttach() {
      this.saturate();
      this.scheduleSpawn();
      this.timer.getTickEvent().addListener(this.saturateListener);
   }

   protected void doDetach() {
      this.timer.stop();
      this.timer.getTickEvent().removeListener(this.saturateListener);
      this.removeAll();
   }

   protected void doPlay(boolean play) {
      if (!play) {
         this.timer.stop();
      } else {
         this.scheduleSpawn();
      }

   }

   protected void doStageModelChange(YoStageModelDelta delta) {
      if (delta.all) {
         this.update();
      } else if (delta.light) {
         this.updateLight();
      }

   }

   private RunawayCarPart spawnCar() {
      float vectorScale = this.getVectorScale();
      RunawayCarPart car = new RunawayCarPart();
      this.add(car);
      Actor dob = car.getCarDob();
      dob.vx = this.randomSpeed() * vectorScale;
      // Cars from the left start half hidden before x 0; the flipped case starts half a width past
      // the right edge and drives left.
      dob.setWorldX((- dob.getWidth()) / 2F);
      dob.setWorldY(5.0F * vectorScale);
      if (Math.random() < 0.5) {
         dob.setWorldX(this.getView().land.getWidth() + dob.getWidth() / 2F);
         dob.vx = - dob.vx;
         dob.setFlipX(true);
      }

      car.startMovement();
      return car;
   }

   /**
    * Called from RunawayCarPart once its slide has finished.
    */
   void disposeCar(RunawayCarPart car) {
      car.dispose();
   }
}

/*
 * Shows a car actor that slides across the land under a beacon light. doAttachDob builds the car
 * and a BeaconLight child, tints both and adds a stage ticker listener that ticks the car, its
 * movement and the beacon. startMovement runs an ActorSlideTask from x 0 to the land width; when
 * it finishes without being cancelled, the parent CarsPart disposes the car. Full or light stage
 * changes retint the car and lamp.
 */
package app.airport;

import app.core.script.Script;

import app.render.TextureSprite;
import app.render.ThreadStage;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorSlideTask;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class RunawayCarPart extends LandscapePart {
   private Actor carDob;
   private BeaconLight beaconLight;
   private Script movement;
   private Listener tickListener = new Listener<Event>() {
      @Override
      public void onEvent(Event e) {
         long tick = stageModel.ticker.time;
         carDob.tick(tick);
          movement.tick(tick);
          beaconLight.tick(tick);
      }
   };
   // Once the car has finished its run, the owning CarsPart disposes of it.
   private Script.FinishCallback movementFinishListener = new Script.FinishCallback() {
      @Override
      public void onEvent(Script event) {
         // A cancelled slide, as in doDetach or a restart, must not dispose the car.
         if (movement.isCancelled()) {
            return;
         }

         CarsPart part = (CarsPart)RunawayCarPart.this.parent;
         part.disposeCar(RunawayCarPart.this);
      }
   };

   private void updateLight() {
      setDistanceColorTransform(carDob.content, 200.0F);
      // The lamp transform gets an opaque add colour, is multiplied by the stage light transform
      // for distance 100, then is pushed to the beacon with ctvUpdated.
      float[] lampCt = beaconLight.ctv;
      ColorMath.setAddColorOpaque(lampCt, 16758836);
      float[] stageCt = ThreadStage.Companion.getInstance().requestColorTransform();
      this.stageModel.findColorTransform(stageCt, 100.0F, "light");
      ColorMath.multiplyInPlace(lampCt, stageCt);
      beaconLight.ctvUpdated();
   }

   protected void doAttachDob() {
      DisplayObject dob = this.buildDobForKey("RunawayCar");
      if (dob == null) {
         // Leaves carDob null; CarsPart.spawnRandomCar then removes the part.
         return;
      }

      this.carDob = new Actor(dob);
      this.myCreatedDob = this.carDob;
      // Added to the parent's content container, not to this part's own.
      this.parent.getContentContainer().addChild(this.carDob);
      TextureSprite lamp = (TextureSprite)this.buildDobForKey("BeaconLight_Lamp");
      TextureSprite ray = (TextureSprite)this.buildDobForKey("BeaconLight_Ray");
      ray.setFiltering(1);
      BeaconLight beaconLight = new BeaconLight(lamp, ray);
      this.carDob.addChild(beaconLight);
      beaconLight.name = "beaconLight_mc";
      beaconLight.setVectorScale(this.getVectorScale());
      beaconLight.setRayLength(106.66667F);
      beaconLight.setAngleDelta(20.0F);
      this.beaconLight = beaconLight;
      // Raised 14 units, scaled, above the car's origin.
      this.beaconLight.setY(-14.0F * this.getVectorScale());
      this.beaconLight.setScaleX(0.93333334F);
      this.beaconLight.setScaleY(0.93333334F);
      this.updateLight();
      // Registered last, so ticks only start once the car and beacon exist.
      this.stageModel.ticker.onTick.addListener(this.tickListener);
   }

   protected void doDetach() {
      this.stageModel.ticker.onTick.removeListener(this.tickListener);
      Script movement = this.movement;
      if (movement != null) {
         // Cancelled, so its finish callback returns without disposing the car.
         movement.cancel();
         this.movement = null;
      }

      DisplayObjectContainer b = this.beaconLight;
      if (b != null) {
         b.dispose();
      }
   }

   protected void doPlay(boolean play) {
      Script movement = this.movement;
      if (movement != null) {
         movement.setPlay(play);
      }

   }

   protected void doStageModelChange(YoStageModelDelta delta) {
      if (!delta.all && !delta.light) {
         return;
      }

      this.updateLight();
   }

   public Actor getCarDob() {
      return this.carDob;
   }

   public void startMovement() {
      Script oldMovement = this.movement;
      // The old slide is cancelled, so its finish callback cannot dispose the car.
      if (oldMovement != null) {
         oldMovement.cancel();
      }

      ActorSlideTask slide = new ActorSlideTask(this.carDob);
      slide.startX = 0.0F;
      slide.endX = this.getView().land.getWidth();
      this.movement = slide;
      slide.setPlay(this.isPlay());
      slide.onFinishCallback = this.movementFinishListener;
      slide.start();
   }
}

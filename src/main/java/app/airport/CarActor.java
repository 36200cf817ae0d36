/*
 * Moves a plane actor through fly-in, landing and taxi phases on each PlaneChildPart timer tick,
 * stepping x by vx (and y by vy while landing), tilting it, and panning and fading a landing sound
 * by its screen position and nearness to the minX..maxX span. doStart must run first: it stamps
 * lastTime, derives landingDistance from vx and pushes the actor back by that much. In the taxi
 * phase, passing the far edge calls finish, and doFinish releases the sound.
 */
package app.airport;

import app.audio.AudioSession;
import app.audio.MediaPlayerSound;
import app.audio.SoundManager;

import app.core.DebugLog;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.event.Event;
import rs.lib.util.MathUtils;

public class CarActor extends PlaneChildPart {
   private String phase = "flyIn";
   private MediaPlayerSound landingSound;
   public float minX = 0.0F;
   public float maxX = 100.0F;
   public float groundY = 0.0F;
   /**
    * NaN marks that the taxi phase has not yet recorded where it began.
    */
   private float taxiStartX = Float.NaN;
   private float landingDistance;
   private float screenWidth = 0.0F;

   public CarActor(PlanePart plane) {
      super(plane);
      this.screenWidth = plane.getView().land.getWidth();
   }

   private void playScreech() {
      SoundManager sm = this.plane.getHost().getSoundController();
      if (sm != null) {
         SoundManager.SoundEntry se = sm.load("yolib/tire_screech_1");
         se.volume = 0.2F;
         se.play();
      }

   }

   // Runs the phases flyIn -> landing -> taxi, tilting the actor and panning the landing sound.
   @Override
   protected void updatePosition(Event e) {
      float vectorScale = this.plane.getVectorScale();
      Actor dob = this.getActor();
      long t = System.currentTimeMillis();
      // Wall-clock milliseconds since the last tick, divided by DebugLog.uiScale; velocities are
      // per second, hence the later division by 1000.
      float dt = (float)(t - this.lastTime) / DebugLog.uiScale;
      this.lastTime = t;
      float dx = dt * dob.vx / 1000.0F;
      dob.setWorldX(dob.getWorldX() + dx);
      float rotation = 0.0F;
      float alpha = 1.0F;
      if (this.phase == "flyIn") {
         float a;
         float b;
         if (dob.vx > 0.0F) {
            a = this.minX;
            b = this.getActor().getWorldX();
         } else {
            a = this.getActor().getWorldX();
            b = this.maxX;
         }

         // Positive while the actor is still outside the span's entry edge; e.g. vx 50 gives
         // landingDistance 200, and 100 units before minX alpha is 1 - 100/200 = 0.5. Alpha only
         // feeds the sound volume.
         float distance = a - b;
         float maxDistance = this.landingDistance;
         if (distance < maxDistance) {
            alpha = 1.0F - distance / maxDistance;
         }

         if (distance < 0.0F) {
            this.phase = "landing";
         }
      } else if (this.phase == "landing") {
         float dy = dt * dob.vy / 1000.0F;
         dob.setWorldY(dob.getWorldY() + dy);
         // Tilt in degrees runs from 2 at ground level to 10 at 400*vectorScale above groundY, and
         // is dropped to zero while the descent is slower than 20*vectorScale.
         rotation = MathUtils.mapLinear(this.groundY - dob.getWorldY(), 0.0F, 400.0F * vectorScale, 2.0F, 10.0F);
         if (dob.vy < 20.0F * vectorScale) {
            rotation = 0.0F;
         }

         // Touchdown needs downward motion (positive vy), and y is clamped to groundY so the actor
         // never ends below it.
         if (dob.vy > 0.0F && dob.getWorldY() >= this.groundY) {
            dob.setWorldY(this.groundY);
            this.phase = "taxi";
            this.playScreech();
         }
      } else if (this.phase == "taxi") {
         float a;
         float b;
         if (dob.vx > 0.0F) {
            a = this.maxX;
            b = this.getActor().getWorldX();
         } else {
            a = this.getActor().getWorldX();
            b = this.minX;
         }

         float distance = a - b;
         float maxDistance = 200.0F * vectorScale;
         if (distance < maxDistance) {
            alpha = distance / maxDistance;
         }

         if (distance < 0.0F) {
            this.finish();
            return;
         }

         // The first taxi tick records the start point and keeps a 2-degree tilt, which then eases
         // to 0 over the fade distance travelled.
         if (Float.isNaN(this.taxiStartX)) {
            this.taxiStartX = dob.getWorldX();
            rotation = 2.0F;
         } else {
            rotation = MathUtils.mapLinear(Math.abs(dob.getWorldX() - this.taxiStartX), 0.0F, maxDistance, 2.0F, 0.0F);
         }

         // Braking: each tick multiplies the speed by 0.991 until it drops to 150*vectorScale.
         if (Math.abs(dob.vx) > 150.0F * vectorScale) {
            dob.vx *= 0.991F;
         }
      }

      if (dx > 0.0F) {
         rotation = -rotation;
      }

      dob.setRotation((float)(rotation * Math.PI / 180.0));
      if (this.landingSound != null) {
         MediaPlayerSound ms = this.landingSound;
         // Maps screen x across screenWidth to a pan of -1..1: x 0 gives -1, half the width 0, the
         // full width 1.
         float pan = dob.getScreenX() / this.screenWidth * 2.0F - 1.0F;
         ms.setPan(pan);
         ms.setVolume((float)(alpha * 0.12));
      }

   }

   protected void doFinish() {
      if (this.landingSound != null) {
         this.landingSound.release();
         this.landingSound = null;
      }

   }

   protected void doPlay(boolean play) {
      super.doPlay(play);
      if (play) {
         // Resetting lastTime on resume keeps paused time out of the next dt.
         this.lastTime = System.currentTimeMillis();
      }

      if (this.landingSound != null) {
         this.landingSound.setEnabled(play);
      }

   }

   protected void doStart() {
      this.lastTime = System.currentTimeMillis();
      // Four seconds of travel at the start speed; e.g. vx -30 gives 120, and the actor is moved
      // 120 to the right because it flies left.
      this.landingDistance = Math.abs(this.getActor().vx) * 4000.0F / 1000.0F;
      this.getActor().setWorldX(this.getActor().getWorldX() + (this.getActor().vx > 0.0F ? - this.landingDistance : this.landingDistance));
      AudioSession sm = this.plane.getSoundManager();
      if (sm != null) {
         this.landingSound = new MediaPlayerSound(sm, "yolib/landing_full");
         this.landingSound.setVolume(0.0F);
         this.landingSound.setEnabled(this.isPlay());
         this.landingSound.setPlayRequested(true);
      }

   }
}

/*
 * Base script for motion of a PlanePart's actor: its own 33 ms timer calls update, then
 * updatePosition, which subclasses override. The timer runs only while the script is both running
 * and playing, and finish or cancel stop it before the script ends.
 */
package app.airport;

import app.core.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class PlaneChildPart extends Script {
   protected PlanePart plane;
   protected PlanePart host;
   /**
    * Wall-clock time of the previous tick, kept by subclasses to derive dt.
    */
   protected long lastTime;
   private final Timer timer = new Timer(33);
   private final Listener<Event> onTimerTick = (Event e) -> update(e);

   public PlaneChildPart(PlanePart plane) {
      this.plane = plane;
      this.host = plane;
      timer.getTickEvent().add(onTimerTick);
   }

   /**
    * Ticks update() while the script runs and plays.
    */
   public Timer getTimer() {
      return timer;
   }

   protected void update(Event e) {
      updatePosition(e);
   }

   protected void updatePosition(Event e) {
   }

   @Override
   public void start() {
      super.start();
      timer.setRunning(isRunning() && isPlay());
   }

   @Override
   public void finish() {
      timer.stop();
      super.finish();
   }

   @Override
   public void cancel() {
      timer.stop();
      super.cancel();
   }

   @Override
   public void setPlay(boolean value) {
      super.setPlay(value);
      timer.setRunning(isRunning() && value);
   }

   public PlanePart getPlane() {
      return this.plane;
   }

   public Actor getActor() {
      return this.plane.getDob();
   }
}

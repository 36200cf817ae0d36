package app.airport;

import app.core.script.Script;

import rs.lib.gl.actor.Actor;

/**
 * A script bound to one PlanePart. getActor() returns null until that plane's actor is created.
 */
public class PlaneChildPart extends Script {
   protected PlanePart plane;

   public PlaneChildPart(PlanePart plane) {
      this.plane = plane;
   }

   public PlanePart getPlane() {
      return this.plane;
   }

   public Actor getActor() {
      return this.plane.getDob();
   }
}

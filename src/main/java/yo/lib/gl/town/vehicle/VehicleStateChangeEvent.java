/*
 * Carries a vehicle's change of state as an actor event of type "state", holding both the new
 * state and the one it replaced so listeners can compare them.
 */
package yo.lib.gl.town.vehicle;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorEvent;

public final class VehicleStateChangeEvent extends ActorEvent {
   private final int state;
   private final int oldState;

   public VehicleStateChangeEvent(Actor target, int state, int oldState) {
      super("state", target);
      this.state = state;
      this.oldState = oldState;
   }

   public final int getOldState() {
      return this.oldState;
   }

   public final int getState() {
      return this.state;
   }
}

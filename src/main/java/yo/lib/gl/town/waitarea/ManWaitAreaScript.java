/*
 * Drives a man who has reached a wait area. doStart turns him to face front in the default pose,
 * adds him to the area and runs a ManWaitScript with a random timeout of 20 to 120 seconds. exit
 * runs when that wait finishes without being cancelled, or when the man is tapped. It removes him
 * from the area and sends him on a new route. The route starts at his current world position and
 * ends at a finish picked by the street's men controller.
 */
package yo.lib.gl.town.waitarea;

import app.core.script.Script;

import dragonBones.Armature;

import java.util.ArrayList;

import rs.lib.gl.armature.ArmatureContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.StreetLocation;

public final class ManWaitAreaScript extends ManScript {
   private final WaitArea area;

   public ManWaitAreaScript(WaitArea area, Man man) {
      super(man);
      this.area = area;
   }

   /**
    * The route is built from a fresh WaitAreaLocation moved to the man's current x and z, so it
    * begins where he actually stands.
    */
   private final void exit() {
      MenController menController = this.area.getStreetLife().getMenController();
      WaitArea waitArea = this.area;
      Man man = this.getMan();
      waitArea.remove(man);
      StreetLocation start = new WaitAreaLocation(this.area);
      start.x = this.getMan().getWorldX();
      start.z = this.getMan().getWorldZ();
      StreetLocation finish = menController.randomiseRouteFinish(this.getMan(), start);
      ArrayList<StreetLocation> route = menController.getRouter().buildRoute(start, finish);
      ManRouteScript routeScript = new ManRouteScript(this.getMan(), route);
      this.getMan().runScript(routeScript);
   }

   @Override
   protected void doStart() {
      ArmatureContainer body = this.getMan().getManBody();
      body.selectArmature("Front");
      Armature armature = body.getCurrentArmature();
      armature.getAnimation().gotoAndStop("default");
      WaitArea waitArea = this.area;
      Man man = this.getMan();
      waitArea.add(man);
      man = this.getMan();
      ManWaitScript waitScript = new ManWaitScript(man);
      RandomUtils random = RandomUtils.INSTANCE;
      // mask 4 leaves the third argument at its default value
      waitScript.setTimeoutMs(RandomUtils.randomLongInRange$default(random, 20L, 120L, 0.0F, 4, null) * 1000L);
      waitScript.onFinishSignal.addOnce(new Listener<Event>() {
         @Override
         public void onEvent(Event event) {
            Script.ScriptEvent e = (Script.ScriptEvent) event;
            if (e == null) {
               throw new IllegalStateException("Required value was null.");
            } else {
               Script s = e.script;
               // Only a wait that finished without being cancelled leads to exit, so cancelling
               // the sub-script does not send the man off on a route.
               if (!s.isCancelled()) {
                  ManWaitAreaScript.this.exit();
               }
            }
         }
      });
      this.runSubScript(waitScript);
   }

   @Override
   protected void doTap() {
      this.exit();
   }

   public final WaitArea getArea() {
      return this.area;
   }
}

/*
 * Marks a street point where men appear and leave. Its busy flag makes StreetLife.randomiseGate
 * and MenController.randomiseEntrance pass it over. selected places the man here, puts him on the
 * street and sends him along a route to a finish that the men controller picks.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * A place where people come into the street and leave it, like a door or a cafe chair. A busy gate
 * takes nobody else.
 */
public class GateLocation extends StreetLocation {
    private boolean myIsBusy = false;

    public boolean isBusy() {
        return myIsBusy;
    }

    public void setBusy(boolean value) {
        myIsBusy = value;
    }

    /**
     * The man appears at this gate and walks from here to a place the men controller picks.
     */
    public void selected(Man man) {
        // A NaN coordinate or a zero direction counts as unset, so the man keeps his own value for
        // it.
        if (!Float.isNaN(z)) man.setWorldZ(z);
        if (!Float.isNaN(x)) man.setWorldX(x);
        if (direction != 0) man.setDirection(direction);
        StreetLife streetLife = man.getStreetLife();
        // A man already on this street's container is not added again.
        if (!streetLife.isChild(man)) streetLife.addActor(man);
        MenController controller = streetLife.getMenController();
        // Without a men controller he is only placed, and no route is run.
        if (controller == null) return;
        StreetLocation finish = controller.randomiseRouteFinish(man, this);
        ArrayList<StreetLocation> route = controller.getRouter().buildRoute(this, finish);
        ManRouteScript script = new ManRouteScript(man, route);
        script.startFromCurrentLocation = true;
        man.runScript(script);
    }
}

/*
 * A single car of a train: a Vehicle bound to its Train that re-orients its "mirror"-tagged parts
 * whenever it is attached or the train changes direction. It also carries attachX, the length
 * Train.attachVan uses to place the next car behind it.
 */
package yo.lib.gl.town.train;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.vehicle.Vehicle;

public class Van extends Vehicle {
    private float attachX;
    private final Train train;

    public Van(Train train, LandscapeView landscapeView, DisplayObject displayObject) {
        super(landscapeView, displayObject, 1.0f);
        this.train = train;
    }

    // flips every child tagged "mirror" to face the train's direction
    private final void deepMirror(DisplayObjectContainer displayObjectContainer) {
        // Recurses into every child container, tagged or not, and sets scaleX absolutely from the
        // train's direction sign, so running it again gives the same result instead of flipping
        // back.
        Iterator it = displayObjectContainer.getChildren().iterator();
        while (it.hasNext()) {
            DisplayObject displayObject = (DisplayObject) it.next();
            // Intrinsics.areEqual treats null data as simply not equal, so untagged children are
            // skipped without error.
            if (Intrinsics.areEqual(displayObject.data, "mirror")) {
                displayObject.setScaleX(-this.train.getDirectionSign());
            }
            if (displayObject instanceof DisplayObjectContainer) {
                deepMirror((DisplayObjectContainer) displayObject);
            }
        }
    }

    public final void attached() {
        deepMirror(getContainer());
    }

    public final void directionChange() {
        deepMirror(getContainer());
    }

    public final float getAttachX() {
        return this.attachX;
    }

    public final Train getTrain() {
        return this.train;
    }

    public final void setAttachX(float attachX) {
        this.attachX = attachX;
    }
}

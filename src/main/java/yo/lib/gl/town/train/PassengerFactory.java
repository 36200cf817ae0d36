/*
 * Builds seated train riders, an engineer and random passengers, each created through the man
 * factory, set to sit facing direction 1, and held on the "drinkUp" animation of the Sit armature.
 * A static hour-of-day density curve is shared through Companion. The density controller passed in
 * is only kept to hand back through its getter.
 */
package yo.lib.gl.town.train;

import dragonBones.Armature;
import dragonBones.animation.Animation;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.MenDensityController;

public final class PassengerFactory {
    public static final Companion Companion = new Companion(null);
    // passenger density by hour of day
    static final FloatInterpolator densityInterpolator = new FloatInterpolator(new KeyFrame[]{new KeyFrame(0.0f, 0.16666667f), new KeyFrame(1.0f, 0.083333336f), new KeyFrame(5.0f, 0.083333336f), new KeyFrame(7.0f, 0.6666667f), new KeyFrame(8.0f, 1.0f), new KeyFrame(9.0f, 0.6666667f), new KeyFrame(10.0f, 0.33333334f), new KeyFrame(17.0f, 0.5f), new KeyFrame(18.0f, 1.0f), new KeyFrame(18.5f, 1.0f), new KeyFrame(19.0f, 0.75f), new KeyFrame(22.0f, 0.41666666f), new KeyFrame(23.0f, 0.16666667f)});
    private final ClassicManFactory manFactory;
    private final MenDensityController menDensityController;

    public static final class Companion {
        private Companion() {
        }

        public final FloatInterpolator getDensityInterpolator() {
            return PassengerFactory.densityInterpolator;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public PassengerFactory(ClassicManFactory manFactory, MenDensityController menDensityController) {
        this.manFactory = manFactory;
        this.menDensityController = menDensityController;
    }

    public final MenDensityController getMenDensityController() {
        return this.menDensityController;
    }

    public final Man randomiseEngineer() {
        // The engineer uses the "gentleman" kind, a fixed height and the TRAIN_ENGINEER role,
        // whereas passengers come from createForType with a random height.
        Man man = this.manFactory.createMan("gentleman");
        man.name = "engineer";
        man.role = Gentleman.TRAIN_ENGINEER;
        man.requireSit = true;
        man.randomHeight = false;
        man.setDirection(1);
        // The flags above are set before randomise(). The armature is chosen only after it, and
        // gotoAndStop leaves "drinkUp" stopped rather than playing.
        man.randomise();
        man.getBody().selectArmature("Sit");
        Armature currentArmature = man.getBody().getCurrentArmature();
        Animation animation = currentArmature.getAnimation();
        animation.gotoAndStop("drinkUp");
        return man;
    }

    public final Man randomisePassenger() {
        // Only the height is left random for passengers; the rest of the setup matches
        // randomiseEngineer.
        Man man = this.manFactory.createForType(6);
        man.name = "passenger";
        man.requireSit = true;
        man.randomHeight = true;
        man.setDirection(1);
        man.randomise();
        man.getBody().selectArmature("Sit");
        Armature currentArmature = man.getBody().getCurrentArmature();
        Animation animation = currentArmature.getAnimation();
        animation.gotoAndStop("drinkUp");
        return man;
    }
}

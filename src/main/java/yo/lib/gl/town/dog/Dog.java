/*
 * Defines a town creature whose body is an armature from the "dog" factory. Each instance gets a
 * unique name from a shared counter. A tap only plays one of four sounds at reduced volume. Each
 * tick advances the body animation in seconds before the base creature tick runs.
 */
package yo.lib.gl.town.dog;

import dragonBones.ArmatureFactory;

import app.render.RsMotionEvent;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

public class Dog extends Creature {

    public static final float VECTOR_SCALE = 0.35f;
	public static final float ANIMATION_SPEED = 20;

    public Dog(CreatureContext context) {
        super(context);
        ArmatureFactory factory = context.getArmatureFactoryCollection().get("dog");
        name = "dog-" + ourNameCounter;
        ourNameCounter += 1;
        myBody = new DogBody(this, factory);
        tapSoundNames = new String[]{"dog-05", "dog-06", "dog-07", "dog-08"};
        tapVolumeFactor = 0.2f;
    }


    @Override
    protected void doDispose () {
        super.doDispose();
    }

    @Override
    protected void doTap (RsMotionEvent e) {
    	makeTapSound();
    }

    public DogBody getDogBody(){
        return (DogBody) myBody;
    }

    public void randomise () {
        getDogBody().randomise();
    }

    @Override
    public void tick (long dt) {
        if(isDisposed()) return;
        // dt arrives in milliseconds; for example, 16 ms becomes 0.016 s for advanceTime.
        float dtSec = dt/1000.0f;

        if(myBody.isPlay()) {
            myBody.advanceTime(dtSec);
        }
        super.tick(dt);
    }

}

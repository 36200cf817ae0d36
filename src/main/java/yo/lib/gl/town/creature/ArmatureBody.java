/*
 * Builds a creature's body as an armature container whose display parent is the creature's content
 * clip. It keeps the armature factory and the creature for later lookups, and it caches the time
 * scale set on it so the value can be read back.
 */
package yo.lib.gl.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.gl.armature.ArmatureContainer;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * The body of a creature: its armatures, built by the factory on demand, shown one at a time in a
 * container that is the creature's content.
 */
public class ArmatureBody extends ArmatureContainer {
    protected final Creature myCreature;

    public ArmatureBody(Creature creature, ArmatureFactory armatureFactory) {
        super((DisplayObjectContainer) creature.content);
        myCreature = creature;
        this.armatureFactory = armatureFactory;
    }

    /**
     * Starts at 1 and mirrors every value passed to setTimeScale, which also forwards the value to
     * the container.
     */
    private float timeScale = 1;

    @Override
    public void setTimeScale(float value) {
        timeScale = value;
        super.setTimeScale(value);
    }

    public float getTimeScale() {
        return timeScale;
    }

    public ArmatureFactory getArmatureFactory() {
        return armatureFactory;
    }

    public Creature getCreature() {
        return myCreature;
    }
}

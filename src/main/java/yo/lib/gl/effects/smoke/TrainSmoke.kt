/*
 * Locomotive variant of Smoke: its puffs go into the given container. By default they get a fast
 * upward push of -60 per second, a 3-unit spread and a spawn interval range of 60 to 150, and they
 * thin out half as fast below zero degrees.
 */
package yo.lib.gl.effects.smoke

import app.render.TextureRegion
import rs.lib.mp.display.DisplayObjectContainer

/**
 * Smoke or steam of a locomotive, its puffs kept in a container of the train's parent, so that
 * they stay behind where they were blown out. Smoke rises fast from the chimney; steam is blown by
 * the emitter push that its owner sets.
 */
class TrainSmoke(puffTextures: Array<TextureRegion>, puffContainer: DisplayObjectContainer?) :
    Smoke(puffTextures, puffContainer) {
    init {
        emitterDy = -60f
        spreadRadius = 3f
        spawnIntervalRange.setRange(60f, 150f)
    }

    override fun doUpdate() {
        // colder air keeps the smoke visible longer
        alphaSpeed = if (temperature < 0) 0.04f else 0.08f
    }
}

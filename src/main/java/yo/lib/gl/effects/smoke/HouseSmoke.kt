/*
 * Chimney variant of Smoke: each update sets a slow upward push of -15 per second and derives the
 * puffs' top alpha from the temperature.
 */
package yo.lib.gl.effects.smoke

import app.render.TextureRegion

/**
 * Chimney smoke. It rises slowly and bends with the wind; the colder the air, the thicker it is.
 */
class HouseSmoke(puffTextures: Array<TextureRegion>) : Smoke(puffTextures) {
    override fun doUpdate() {
        emitterDy = -15f
        // 0.2 at 15 degrees and above, 1 at -15 and below
        topAlpha = (0.6f - temperature / 37.5f).coerceIn(0.2f, 1f)
    }
}

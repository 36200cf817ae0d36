/*
 * Spawns heart sprites from the shared landscape sprite tree into the man's container and animates
 * them on each tick, rising, growing and fading above the head until they are removed. start must
 * come first. It waits for an armature if none is ready, because the spawn height is read from the
 * head bone. After that, tick drives both the motion and a 1500-unit respawn timer. dispose only
 * detaches a pending armature listener and leaves existing hearts in place.
 */
package yo.lib.gl.town.man

import java.util.ArrayList

import app.render.TextureSprite as Sprite

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.event.Listener
import rs.lib.util.RandomUtils

/**
 * Shows hearts rising above the man
 * Updates heart movement and blending
 */
class ManHeartsController(private val myMan: Man) {
    private val hearts: ArrayList<DisplayObject> = ArrayList()
    /**
     * Head height read from the head bone's custom transform. Hearts spawn and fade relative to
     * it.
     */
    private var baseY = 0f
    private var isRunning = false
    /**
     * -1 means no spawn is pending.
     */
    private var spawnTimer = -1f
    private var ySpeed = 1f
    private var scaleSpeed = 1f

    fun start() {
        val body = myMan.body
        if (body.getCurrentArmature() != null) {
            onArmatureReady()
        } else {
            body.onArmatureChange.once(onArmatureChange)
        }
    }

    fun dispose() {
        myMan.body.onArmatureChange.remove(onArmatureChange)
    }
    private fun onArmatureReady() {
        var head = myMan.body.getCurrentArmature().findBone("Head")
        baseY = checkNotNull((head.getDisplay() as DisplayObjectContainer).customTransform)[5]
        isRunning = true
        scheduleNextSpawn()
        spawn()
    }

    private fun scheduleNextSpawn() {
        spawnTimer = 1500f
    }

    /**
     * Each heart moves up by ySpeed × dt and grows by scaleSpeed × dt. Its alpha is 1 until it
     * passes fb, then falls to 0 over the next 20 × scale. For example, with scale 1 and baseY 0,
     * a heart at y = -50 gets k = (20 - 10) / 20 = 0.5. Past -60, k goes negative and the heart is
     * removed. This alpha replaces the random one set at spawn.
     */
    fun tick(dt: Long) {
        if (!isRunning) return
        val scale = myMan.getLandscapeVectorScale()
        var i = 0
        var n = hearts.size
        while (i < n) {
            val d = hearts[i]
            d.y = d.y - ySpeed * dt
            d.scaleX = d.scaleX + scaleSpeed * dt
            d.scaleY = d.scaleX
            var k = 1f
            //startFadeY
            val fb = baseY - 40 * scale
            if (d.y < fb)k = (20 * scale - (fb - d.y)) / (20 * scale)
            // Stepping i and n back keeps the loop on the heart that shifted into this slot.
            if (k < 0) {
                k = 0f
                hearts.removeAt(i)
                i--
                n--
                myMan.getContainer().removeChild(d)
            }
            d.alpha = k
            i++
        }
        // When the countdown drops below zero, one heart spawns and the timer is rearmed.
        if (spawnTimer != -1f) {
            spawnTimer -= dt
            if (spawnTimer < 0) {
                spawn()
                spawnTimer = -1f
                scheduleNextSpawn()
            }
        }
    }

    /**
     * The pivot is centred horizontally and the scale is 0.8 of the landscape scale. x jitters
     * within ±4 × scale, and the heart starts 4 × scale above baseY, below the fade start.
     */
    private fun spawn() {
        val scale = myMan.getLandscapeVectorScale()
        val st = myMan.landscapeView.yostage.getTextureController().landscapeShareTask
        var d = st.getSpriteTree().createDobForKey("Heart") as Sprite
        d.pivotX = d.width / 2
        val dscale = scale * 0.8f
        d.scaleX = dscale
        d.scaleY = dscale
        myMan.getContainer().addChild(d)
        hearts.add(d)
        d.alpha = RandomUtils.randomLerp(0.5f, 1f)
        d.x = RandomUtils.randomLerp(-4f, 4f) * scale
        d.y = baseY - 4 * scale
    }

    private val onArmatureChange = object : Listener<Any?> {
        override fun onEvent(value: Any?) {
            onArmatureReady()
        }
    }

    /**
     * With scale 1, ySpeed is 0.015 per dt unit, so a heart rises 22.5 between spawns.
     */
    init {
        ySpeed = myMan.getLandscapeVectorScale() * 0.01f * 1.5f
        scaleSpeed = 0.00005f
    }
}

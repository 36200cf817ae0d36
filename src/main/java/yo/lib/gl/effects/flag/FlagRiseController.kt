/*
 * Animates a FlagPart's flag from the foot of the pole to its top over RISE_MS of ticker time.
 * start() resets the clock and subscribes to the stage ticker. Each tick adds the frame delta,
 * sets flag.y by the elapsed fraction, and unsubscribes once the fraction reaches 1. A second
 * start() while the flag is rising is ignored.
 */
package yo.lib.gl.effects.flag

import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener

/**
 * Raises the flag of a part up its pole, as on a holiday morning: the flag starts at the foot of
 * the pole and climbs to the top in a few seconds of stage time.
 */
class FlagRiseController(private val part: FlagPart) {
    private var elapsedMs = 0L
    private var running = false

    private val onTick = Listener<Event> {
        elapsedMs += part.stageModel.ticker.frameDelta
        update()
    }

    fun start() {
        if (running) return
        running = true
        elapsedMs = 0
        update()
        part.stageModel.ticker.onTick.add(onTick)
    }

    private fun update() {
        val flag = part.flag ?: return
        // For example, 3000 ms elapsed gives k = 0.5, which puts the flag halfway up.
        val k = (elapsedMs.toFloat() / RISE_MS).coerceIn(0f, 1f)
        // from the foot of the pole (0) up to its top (topY - bottomY)
        flag.y = (part.topY - part.bottomY) * k
        if (k >= 1f) stop()
    }

    private fun stop() {
        if (!running) return
        running = false
        part.stageModel.ticker.onTick.remove(onTick)
    }

    fun dispose() {
        stop()
    }

    companion object {
        private const val RISE_MS = 6000L
    }
}

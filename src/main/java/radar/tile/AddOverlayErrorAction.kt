package radar.tile

import kotlinx.coroutines.CoroutineScope

/** Rethrows the given overlay error inside a coroutine. */
internal class AddOverlayErrorAction(private val error: Throwable) : suspend (CoroutineScope) -> Nothing {
    /**
     * Never returns normally; the stored error always propagates to whoever runs the coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): Nothing {
        throw error
    }
}

/*
 * Top-level Kotlin function that forwards to ListenerKt.toListener, turning a (T) -> Unit lambda
 * into a Listener.
 */
package rs.lib.mp.event

fun <T> toListener(lambda: (T) -> Unit): Listener<T> = ListenerKt.toListener(lambda)

/*
 * Adapts a Kotlin one-argument function into a Listener whose onEvent passes each event to that
 * function.
 */
package rs.lib.mp.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ListenerKt {
	public static final <T> Listener<T> toListener(final Function1<? super T, Unit> lambda) {
		return new Listener<T>() {
			public void onEvent(T event) {
				lambda.invoke(event);
			}
		};
	}

}

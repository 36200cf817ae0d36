/*
 * Zero-argument function that returns a new empty ArrayList on each call; Signal uses it to create
 * its listener list lazily.
 */
package rs.lib.mp.event;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ListFactory extends Lambda<ArrayList<?>> implements Function0<ArrayList<?>> {
	public static final ListFactory INSTANCE = new ListFactory();

	public final ArrayList<?> invoke() {
		return new ArrayList();
	}

	ListFactory() {
		super(0);
	}
}

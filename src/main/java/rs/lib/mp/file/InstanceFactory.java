/*
 * Zero-argument function that builds a new TaskExecutor; TaskExecutor passes it to a lazy value so
 * the shared instance is created on the first getInstance call.
 */
package rs.lib.mp.file;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

final class InstanceFactory extends Lambda<TaskExecutor> implements Function0<TaskExecutor> {
	public static final InstanceFactory INSTANCE = new InstanceFactory();

	public final TaskExecutor invoke() {
		return new TaskExecutor((DefaultConstructorMarker) null);
	}

	InstanceFactory() {
		super(0);
	}
}

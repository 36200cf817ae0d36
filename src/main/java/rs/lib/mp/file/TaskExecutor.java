/*
 * Gives the process one shared executor through getInstance, which reads a lazy value that
 * InstanceFactory fills on first use. Each TaskExecutor owns a ThreadPoolExecutor with a single
 * thread and a LinkedBlockingQueue, so submitted work runs one item at a time in submission order.
 */
package rs.lib.mp.file;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TaskExecutor {
	private static final Lazy<TaskExecutor> instanceLazy;
	/**
	 * Core and maximum size are both 1, so the 30-second keep-alive does not apply unless core
	 * thread timeout is enabled. The single worker therefore stays alive once it is created.
	 */
	private final Executor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue());
	public static final TaskExecutor.Companion Companion = new TaskExecutor.Companion((DefaultConstructorMarker) null);

	public static TaskExecutor getInstance() {
		return Companion.getInstance();
	}

	public final Executor getExecutor() {
		return this.executor;
	}

	private TaskExecutor() {
	}

	public TaskExecutor(DefaultConstructorMarker marker) {
		this();
	}

	public static final Lazy<TaskExecutor> access$getInstanceLazy$cp() {
		return instanceLazy;
	}

	static {
		instanceLazy = LazyKt.lazy(InstanceFactory.INSTANCE);
	}

	public static final class Companion {
		public final TaskExecutor getInstance() {
			return (TaskExecutor)TaskExecutor.access$getInstanceLazy$cp().getValue();
		}

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}

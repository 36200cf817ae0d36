/*
 * Base for tasks that run on the shared executor from TaskExecutor. Calling launch or execute
 * wraps a Runnable in RunnableTaskImpl, starts that task and returns it.
 */
package rs.lib.mp.file;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.task.ExecutorTask;

public abstract class RunnableTask<T> extends ExecutorTask<T> {
	public RunnableTask() {
		super(TaskExecutor.Companion.getInstance().getExecutor());
	}

	public static final class Companion {
		/**
		 * The task is started before it is returned, so the caller never has to call start itself.
		 */
		public final <T> RunnableTask<T> launch(Runnable r) {
			RunnableTaskImpl task = new RunnableTaskImpl(r);
			task.start();
			return task;
		}

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	public static final RunnableTask.Companion Companion = new RunnableTask.Companion((DefaultConstructorMarker) null);

	public static final <T> RunnableTask<T> execute(Runnable runnable) {
		return Companion.launch(runnable);
	}
}

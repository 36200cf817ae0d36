/*
 * Task whose doRun calls the Runnable it was given at construction.
 */
package rs.lib.mp.file;

public final class RunnableTaskImpl extends RunnableTask {
	final Runnable runnable;

	@Override
	protected void doRun() {
		this.runnable.run();
	}

	RunnableTaskImpl(Runnable runnable) {
		super();
		this.runnable = runnable;
	}
}

/*
 * A task with one no-argument run method, the type that TaskQueue.enqueue takes.
 */
package rs.lib.core;

public interface GlRunnable {
	void run();
}

/*
 * Base for tasks that load from a path. It holds the path, which only subclasses may set, and an
 * ignoreMissing flag that subclasses can check before reading.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.Task2;

public abstract class PathLoadTask extends Task2 {
	private String path;
	private boolean ignoreMissing;

	public final String getPath() {
		return this.path;
	}

	protected final void setPath(String path) {
		this.path = path;
	}

	public final boolean isIgnoreMissing() {
		return this.ignoreMissing;
	}

	public final void setIgnoreMissing(boolean ignoreMissing) {
		this.ignoreMissing = ignoreMissing;
	}
}

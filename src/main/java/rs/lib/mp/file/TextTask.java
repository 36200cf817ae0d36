/*
 * Base for tasks that write text. It fixes a path and a text at construction and exposes both only
 * to subclasses.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.Task2;

public abstract class TextTask extends Task2 {
	private final String path;
	private final String text;

	protected final String getText() {
		return this.text;
	}

	protected final String getPath() {
		return this.path;
	}

	public TextTask(String path, String text) {
		this.path = path;
		this.text = text;
	}
}

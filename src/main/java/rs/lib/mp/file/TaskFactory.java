/*
 * Singleton that maps a path to a TextDiskLoadTask for loading, or a path and text to a
 * TextFileSaveTask for saving.
 */
package rs.lib.mp.file;

public final class TaskFactory {
	public static final TaskFactory INSTANCE = new TaskFactory();

	public final PathLoadTask createLoadTask(String path) {
		return new TextDiskLoadTask(path);
	}

	public final TextTask createSaveTask(String path, String text) {
		return new TextFileSaveTask(path, text);
	}

	private TaskFactory() {
	}
}

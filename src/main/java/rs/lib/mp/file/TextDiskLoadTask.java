package rs.lib.mp.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Executor;

import kotlin.NotImplementedError;
import kotlin.d0.n_2;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.AppContext;
import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.RsRunnable;

public class TextDiskLoadTask extends PathLoadTask {
	private final Executor executor;
	private File file;
	private String assetsPath;
	private TextDiskLoadTask.ReadRunnable loadRunnable;

	static {
		new TextDiskLoadTask.Companion((DefaultConstructorMarker) null);
	}

	@Override
	protected void doStart() {
		File file = this.file;
		ReadRunnable runnable;
		if (file != null) {
			// With ignoreMissing, a missing cache file finishes the task successfully with no
			// text.
			if (this.isIgnoreMissing() && !file.exists()) {
				this.done();
				return;
			}

			runnable = new ReadRunnable(this.file);
		}

		else {
			runnable = new ReadRunnable(this.assetsPath);
		}

		this.loadRunnable = runnable;
		this.executor.execute(runnable);
	}

	/**
	 * Runs on the executor thread, not the task's controller thread.
	 */
	protected void onTextLoaded(String text) {
		this.setPath(text);
		this.done();
	}

	/**
	 * Errors go through a ticker so errorFinish runs on the task's controller thread.
	 */
	protected final void postError(final RsError error) {
		this.getThreadController().addTicker(new RsRunnable() {
			public void run() {
				TextDiskLoadTask.this.errorFinish(error);
			}
		});
	}

	@Override
	public String toString() {
		return "TextDiskLoadTask, assetsPath=" + this.assetsPath;
	}

	public TextDiskLoadTask(String inputPath) {
		super();
		this.executor = TaskExecutor.Companion.getInstance().getExecutor();
		if (n_2.b(inputPath, "cache://", false, 2, (Object) null)) {
			String relativePath = n_2.a(inputPath, (CharSequence) "cache://");
			Context context = AppContext.Companion.getContext();
			this.file = new File(context.getCacheDir().toString() + "/" + relativePath);
		} else {
			if (!n_2.b(inputPath, "assets://", false, 2, (Object) null)) {
				throw new NotImplementedError("An operation is not implemented: " + "File paths are not supported yet");
			}

			this.assetsPath = n_2.a(inputPath, (CharSequence) "assets://");
		}
	}

	/**
	 * Constructors write the outer task's fields, so the runnable reads whichever source was set
	 * last.
	 */
	private final class ReadRunnable implements Runnable {
		public ReadRunnable(File file) {
			TextDiskLoadTask.this.file = file;
		}

		public ReadRunnable(String assetsPath) {
			TextDiskLoadTask.this.assetsPath = assetsPath;
		}

		public void run() {
			IOException e = null;

			try {
				String text;
				String assetsPath = TextDiskLoadTask.this.assetsPath;
				if (assetsPath != null) {
					InputStream is = AppContext.Companion.getContext().getAssets().open(assetsPath);
					// Sizes the buffer with available() and reads once, which assumes the whole
					// asset is available in one read.
					byte[] bytes = new byte[is.available()];
					is.read(bytes);
					Charset charset = kotlin.d0.c.a;
					text = new String(bytes, charset);
					TextDiskLoadTask.this.onTextLoaded(text);

					try {
						is.close();
					}
					catch (IOException closeError) {
						e = closeError;
						closeError.printStackTrace();
					}
				} else {
					File file = TextDiskLoadTask.this.file;
					if (file != null) {
						text = FileUtil.INSTANCE.readFileText(file);
						// Null from readFileText means a read failure and is reported as an error
						// without an exception.
						if (text == null) {
							TextDiskLoadTask.this.postError(new RsError("error", "Error"));
							return;
						}

						TextDiskLoadTask.this.onTextLoaded(text);
					}
				}
			} catch (IOException readError) {
				e = readError;
				Log2.error(n_2.c("Failed loading json, path: " + TextDiskLoadTask.this.assetsPath + ", e...\n" + e));
			}

			// Reached after a read failure or a failed close; a close failure posts an error after
			// onTextLoaded already ran.
			if (e != null) {
				TextDiskLoadTask.this.postError(new RsError("error", "Error", e != null ? e.getMessage() : null));
			}
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}

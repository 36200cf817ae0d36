package rs.lib.mp.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Executor;

import kotlin.NotImplementedError;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.core.AppContext;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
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
			// With ignoreMissing set, a missing cache file ends the task at once without any read.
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

	protected void onTextLoaded(String text) {
		this.setPath(text);
		this.done();
	}

	/**
	 * Finishing with an error is handed to the task's thread controller instead of running on the
	 * executor thread.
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
		if (inputPath.startsWith("cache://")) {
			String relativePath = StringsKt.removePrefix(inputPath, (CharSequence) "cache://");
			Context context = AppContext.Companion.getContext();
			this.file = new File(context.getCacheDir().toString() + "/" + relativePath);
		} else {
			if (!inputPath.startsWith("assets://")) {
				throw new NotImplementedError("An operation is not implemented: " + "File paths are not supported yet");
			}

			this.assetsPath = StringsKt.removePrefix(inputPath, (CharSequence) "assets://");
		}
	}

	private final class ReadRunnable implements Runnable {
		/**
		 * Each constructor writes its argument back to the matching field of the outer task, and
		 * run reads that field later.
		 */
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
				// Asset reads come first; the file branch runs only when assetsPath is null.
				if (assetsPath != null) {
					InputStream is = AppContext.Companion.getContext().getAssets().open(assetsPath);
					// Reads the asset to its end.
					byte[] bytes = FileUtil.readAllBytes(is);
					Charset charset = Charsets.UTF_8;
					text = new String(bytes, charset);
					TextDiskLoadTask.this.onTextLoaded(text);

					// The stream is closed only after onTextLoaded returns. A failure to close is
					// kept in e and leads to the error post below.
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
						// A null result from readFileText is reported as a generic error and ends
						// the runnable.
						if (text == null) {
							TextDiskLoadTask.this.postError(new RsError("error", "Error"));
							return;
						}

						TextDiskLoadTask.this.onTextLoaded(text);
					}
				}
			} catch (IOException readError) {
				e = readError;
				Log2.error(StringsKt.trimIndent("Failed loading json, path: " + TextDiskLoadTask.this.assetsPath + ", e...\n" + e));
			}

			// An IOException from either the read or the close ends here and is posted as an
			// RsError carrying its message.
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

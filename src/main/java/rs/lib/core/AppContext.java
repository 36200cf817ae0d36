/*
 * Exposes one static Android Context, reached either directly or through a ContextAccess object.
 */
package rs.lib.core;

import android.content.Context;

public final class AppContext {
	public static Context _context;

	public static final ContextAccess instance = new ContextAccess();
	/**
	 * Both names refer to the same ContextAccess object.
	 */
	public static final ContextAccess Companion = instance;

	public static final Context getContext() {
		return _context;
	}

	public static final class ContextAccess {
		public final Context getContext() {
			return AppContext.getContext();
		}

		private ContextAccess() {
		}
	}
}
